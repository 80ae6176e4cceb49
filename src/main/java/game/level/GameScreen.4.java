package game.level;

public class GameScreen implements GameData.GameConstants
{

	int[] counters2;
	
	Actor actorB;
	byte[] alertState;
	byte[] playerState;
	ActorList actors;
	ActorList otherActors;
	
	private void refreshBoard(byte[][][] board, byte[][] indices, byte[][] tables, byte[][] order, int pass)
	{
		switch(pass)
		{
		case 0:
			// The flag is cleared here, so the background layer is rebuilt only once for each time
			// the flag is raised.
			if(alertState[0] == 1)
			{
				alertState[0] = 0;
				//clear old background state
				for(int j = 0; j < board.length; ++j)
					for(int i = 0; i < board[j].length; ++i)
						if(board[j][i][0] == 0 | board[j][i][0] == 1 | board[j][i][0] == 2)
							board[j][i][0] = -1;
				//apply new state
				int x;
				int y;
				byte id;
				for(int j = 0; j < order.length; ++j)
					for(int i = 0; i < order[j].length; ++i)
						if(order[j][i] >= 0)
						{
							// Table entries are 4 bytes wide, and the first byte is the id.
							id = tables[j][order[j][i] * 4];
							// A linear index i is turned into a position using row width
							// indices[j][2] and origin indices[j][0..1]. With width 5 and i=7, x
							// is origin+2 and y is origin+1.
							x = i % indices[j][2] + indices[j][0];
							y = i / indices[j][2] + indices[j][1];
							switch(id)
							{
							case 3:
								board[y][x][0] = 2;
								break;
							case 7:
							case 9:
								board[y][x][0] = 1;
								break;
							case 8:
							case 10:
							case 11:
							case 12:
							case 13:
								board[y][x][0] = 0;
								break;
							}
						}
			}
			break;
		case 1:
			if(alertState[1] == 1)
			{
				alertState[1] = 0;
				//clear old unit state
				for(int j = 0; j < board.length; ++j)
					for(int i = 0; i < board[j].length; ++i)
						if(board[j][i][0] == 3 | board[j][i][0] == 4)
							board[j][i][0] = -1;
				//apply new state
				int[] coord = new int[2];
				int[] node = new int[2];
				int[] sub = new int[2];
				byte[] a;
				for(int j = 0; j < actors.size(); ++j)
				{
					a = actors.get(j);
					if(a[5] >= 0 && a[5] < 5)
					{
						// Top-left of the unit's 16x16 box in board pixels: tile times 16 plus the
						// in-tile offset, shifted left 8 and up 16. With a[1]=2 and a[3]=8, x =
						// 32+8-8 = 32.
						coord[0] = a[1] * 16 + a[3] - 8;
						coord[1] = a[2] * 16 + a[4] - 16;
						for(int k = 0; k < 16; k += 2)
							for(int i = 0; i < 16; i += 2)
							{
								//cell on the board and 2x2 sub-cell inside it
								node[0] = (coord[0] + k) / 16;
								node[1] = (coord[1] + i) / 16;
								sub[0] = (coord[0] + k) % 16 / 2;
								sub[1] = (coord[1] + i) % 16 / 2;
								// A cell marked -1 still holds old sub-cell bits, so they are
								// zeroed before the first unit writes into it. A cell already
								// marked 3 or 4 keeps its bits, so overlapping units add to them.
								if(board[node[1]][node[0]][0] == -1)
									for(int l = 1; l < board[node[1]][node[0]].length; ++l)
										board[node[1]][node[0]][l] = 0;
								// Unit value 0 marks the cell as 4. Values 1 to 4 mark it as 3.
								board[node[1]][node[0]][0] = a[5] == 0 ? (byte)4 : (byte)3;
								// Byte 1+row holds one bit per sub-cell column. The cell array
								// therefore needs at least 9 entries.
								board[node[1]][node[0]][1 + sub[1]] |= (0xFF & (1 << sub[0]));
							}
					}
				}
			}
			break;
		}
		
	}
	
	private void updateUnits(ActorList units, byte[][][] states)
	{
		//remove finished units
		if(units.size() > 0)
		{
			byte[] first = units.first();
			if(first[0] >= 6 && first[0] <= 13)
			{
				//first unit finished: release units without checking their state
				if(first[6] == -1)
					for(int j = 0; j < units.size(); ++j)
					{						
						releaseUnit(units.get(j));
						units.remove(j);
					}
				else
					for(int j = 0; j < units.size(); ++j)
					{
						byte[] unit = units.get(j);
						if(unit[6] == -1)
						{
							releaseUnit(unit);
							units.remove(j);
						}
					}
			}
			else
				for(int j = 0; j < units.size(); ++j)
				{
					byte[] unit = units.get(j);
					if(unit[6] == -1)
					{
						releaseUnit(unit);
						units.remove(j);
					}
				}
		}
		//update units
		byte[] a;
		for(int j = 0; j < units.size(); ++j)
		{
			a = units.get(j);
			// The state values are saved before any transition so that advanceAnimation can see
			// whether a[5] or a[6] changed.
			byte[] oldVals = new byte[2];
			oldVals[0] = a[5];
			oldVals[1] = a[6];
			switch(a[0])
			{
			case 0:
			case 1:
			case 2:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
						a[6] = 3;
					break;
				case 3:
					// Transitions wait for the last frame of the current state's animation.
					if(a[7] == states[a[0]][a[6]].length - 1)
					{
						if(checkAltDeath(a))
							a[6] = 5;
						else
							a[6] = 4;
					}
					break;
				case 4:
				case 5:
					if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = -1;
					break;
				}
				break;
			case 3:
				switch(a[6])
				{
				case 0:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = 2;
					break;
				case 1:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else
					{
						byte[] other;
						for(int i = 0; i < actors.size(); ++i)
						{
							other = actors.get(i);
							if(other[5] >= 0 && other[5] <= 4)
								if(intersectsDir(other[1] * 16 + other[3] - 8 + 1, other[2] * 16 + other[4] - 16 + 1, 14, 14, a[1] * 16 + a[3] - (a[12] >> 1), a[2] * 16 + a[4] - a[13], a[12], a[13], a[5]))
								{
									a[6] = 0;
									break;
								}
						}
					}
					break;
				case 2:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = 1;
					break;
				case 4:
				case 5:
					if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = -1;
					break;
				}
				break;
			case 4:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else
					{
						if(checkAttackRange(a, playerState))
						{
							a[6] = 2;
							a[9] = 0;
						}
					}
					break;
				case 2:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = 1;
					// The a[9] counter keeps counting down whichever branch above ran.
					if(a[9] > 0)
						--a[9];
					break;
				case 4:
				case 5:
					if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = -1;
					break;
				}
				break;
			case 5:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
						if(checkNormalDeath(a))
							a[6] = 4;
						else
							a[6] = 5;
					else if(a[15] == -1)
						a[6] = 2;
					break;
				case 2:
					if(checkNormalDeath(a))
						a[6] = 4;
					else if(a[15] == -1)
						a[6] = 1;
					break;
				case 4:
				case 5:
					if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = -1;
					break;
				}
				break;
			case 6:
			case 7:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					break;
				case 2:
					if(a[9] == 0)
						a[6] = 1;
					else
						--a[9];
					break;
				case 3:
					if(a[7] == states[a[0]][a[6]].length - 1)
						if(a[8] > 0)
						{
							a[6] = 2;
							// Type 6 waits 60 updates before returning to state 1, and type 7
							// waits 30.
							if(a[0] == 6)
								a[9] = 60;
							else
								a[9] = 30;
						}
						else
						{
							a[6] = 4;
							spawnWave(a, actorB);
						}
					break;
				case 4:
					// The unit stays in state 4 until every actor in actorB is gone.
					if(actorB.count() == 0)
						a[6] = -1;
					break;
				}
				break;
			case 8:
			case 9:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					break;
				case 3:
					if(a[7] == states[a[0]][a[6]].length - 1)
						if(a[8] > 0)
							a[6] = 1;
						else
						{
							a[6] = 4;
							spawnWave(a, actorB);
						}
					break;
				case 4:
					if(actorB.count() == 0)
						a[6] = -1;
					break;
				}
				break;
			case 10:
			case 11:
				switch(a[6])
				{
				case 1:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					else if(checkAttackRange(a, playerState))
						a[9] = 0;
					// Any one of the three counters reaching zero moves the unit to state 2.
					if(a[9] == 0 | a[10] == 0 | a[11] == 0)
						a[6] = 2;
					if(a[10] > 0)
						--a[10];
					if(a[11] > 0)
						--a[11];
					break;
				case 2:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					else if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = 1;
					if(a[9] > 0)
						--a[9];
					break;
				case 3:
					if(a[7] == states[a[0]][a[6]].length - 1)
						if(a[8] > 0)
							a[6] = 1;
						else
						{
							a[6] = 4;
							spawnWave(a, actorB);
						}
					break;
				case 4:
					if(actorB.count() == 0)
						a[6] = -1;
					break;
				}
				break;
			case 12:
			case 13:
			case 14:
				switch(a[6])
				{
				case 0:
					if(a[10] == 0)
					{
						a[6] = 1;
						// The wait is 60 plus randomInt() % 40.
						a[9] = (byte)(60 + (GameData.Resources.randomInt() % (60 - 20)));
						a[10] = -2;
					}
					else
						--a[10];
					break;
				case 1:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					else if(a[9] == 0)
						a[6] = 2;
					else
						--a[9];
					break;
				case 2:
					if(checkHit(a))
					{
						a[6] = 3;
						--a[8];
					}
					else if(a[7] == states[a[0]][a[6]].length - 1)
					{
						a[6] = 0;
						// The wait is 10 plus randomInt() % 20.
						a[10] = (byte)(10 + (GameData.Resources.randomInt() % (30 - 10)));
					}
					break;
				case 3:
					if(a[7] == states[a[0]][a[6]].length - 1)
					{
						if(a[8] > 0)
						{
							a[6] = 6;
							a[10] = -1;
						}
						else if(a[0] == 14)
							a[6] = 5;
						else
							a[6] = 4;
					}
					break;
				case 4:
				case 5:
					if(a[7] == states[a[0]][a[6]].length - 1)
						a[6] = -1;
					break;
				case 6:
					if(checkHit(a))
					{
						a[6] = 0;
						// Type 12 uses a base of 10 and types 13 and 14 use 30, each plus
						// randomInt() % 30.
						a[10] = (byte)((a[0] == 12 ? 10 : 30) + (GameData.Resources.randomInt() % 30));
					}
					else if(a[11] == 0)
					{
						a[6] = 0;
						a[10] = (byte)((a[0] == 12 ? 10 : 30) + (GameData.Resources.randomInt() % 30));
					}
					else
						--a[11];
					break;
				}
				break;
			}
			// This runs for every unit, including ones just set to -1 this update.
			advanceAnimation(oldVals, a);
		}
	}
	
}
