package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
	GameCanvas canvas;
	MusicPlayer sound;
	GameInput input;
	SequenceTracker eventSink;
	byte[] animState;
	public byte currentCell;
	private int[] counters=new int[30];
	byte[] buffer;
	int bufferPos;
	boolean levelLoaded=false;
	private Image[] frameImages;
	short[] imageOffsets={0,23,27,63,77,99,104,114,136,141,159,165,173,179,184,187,189,193,200,209,217,222,228,230,233};
	byte[][] templates;
	byte[][] animTable;
	short[][] hitBoxes;
	private byte[] cellFlags2;
	public int endState=5;
	byte[][] buffers=new byte[2][];
	byte[] events;
	int[] encounter;
	byte[] events1;
	byte[] playerState;
	private byte[][] actionTable;
	private byte[][] flagData;
	ActorList background;
	ActorList enemies;
	ActorList actors;
	Actor actorA;
	byte[] alertState;
	byte[][][] blockedGrid;
	byte[][][] animFrames3;
	byte[][][] collisionMap;
	int[] colCounts;
	int[][] doors;
	int[][] colliders;
	int[][] bonuses;
	int[][] doorSlots;
	Actor actorB;
	Actor actorC;
	byte[][] cellTypes;
	short[][] cellTimers;
	String[] hints;
	byte[][] mapHeader;
	String[] beginText;
	Image[] digitImages;
	String[] bossText;
	Image[] tileImages2;
	short[][] spriteAttrs;
	short[][] spriteFrames;
	Image[] bgImages;
	Image[] bulletImages;
	Image[] effectImages;
	Image[] spriteImages;
	Image[] hintImages;
	byte[][] tileAttributes;
	Image[][] charImages;
	byte[] keyCode;
	public GameScene renderer;
	byte[] levelIndex;
	byte[][] levelData;
	int[][] cellFlags;
	
	private void handleInput2(int[] input) {
		if(counters[0] == 4) {
			if((input[0] & GameInput.keyMasks[5]) != 0) {
				// Each press counts up, and reaching counters[14] presses requests the next phase.
				++counters[4];
				if(counters[4] == counters[14]) {
					counters[5] = 1;
					this.input.setKind(levelIndex[5]);
				}
			}
		} else {
			if(counters[0] == 12) {
				switch(counters[2]) {
					case 0:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							// Confirm only switches to sub-state 1 when the current cell flag is
							// negative.
							if(actionTable[1][2]<0)
								counters[2] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							counters[2] = 2;
							return;
						}
						byte moveDirection = this.input.nextDirection();
						// Each row is {dy1, dx1, dy2, dx2} for one direction. Index 0 and 1 change
						// y, and index 2 and 3 change x.
						byte[][] moveTables = new byte[][]{{-1, 0, -2, 0}, {1, 0, 2, 0}, {0, -1, 0, -2}, {0, 1, 0, 2}};
						if(moveDirection >= 0) {
							// A move is accepted on a fresh press or every fifth repeat tick. The
							// adjacent cell must be 0. The cell two steps away is then checked
							// against buffer. If it is found there, canvas.select is called and
							// the player does not move.
							if(((this.input.countOf(1 + moveDirection) % 5 == 0) | (input[0] & GameInput.keyMasks[1 + moveDirection]) != 0) && flagData[actionTable[1][1] + moveTables[moveDirection][0]][actionTable[1][0] + moveTables[moveDirection][1]] == 0) {
								bufferPos = Resources.indexOfByte(buffer, flagData[actionTable[1][1] + moveTables[moveDirection][2]][actionTable[1][0] + moveTables[moveDirection][3]]);
								if(bufferPos < buffer.length) {
									canvas.select(0, bufferPos);
									return;
								}
								// The current position is saved to row 0 before the move, so
								// sub-state 1 can restore it when cancelled.
								System.arraycopy(actionTable[1], 0, actionTable[0], 0, actionTable[0].length);
								actionTable[1][0] += moveTables[moveDirection][3];
								actionTable[1][1] += moveTables[moveDirection][2];
								actionTable[1][2] = flagData[actionTable[1][1]][actionTable[1][0]];
							}
						}
						return;
					case 1:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							counters[5] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							counters[2] = 0;
							// Cancelling from a cell with a positive flag puts the player back at
							// the saved previous position.
							if(actionTable[1][2] > 0) {
								System.arraycopy(actionTable[0], 0, actionTable[1], 0, actionTable[1].length);
							}
						}
						return;
					case 2:
						if((input[0] & GameInput.keyMasks[6]) != 0) {
							counters[5] = 1;
							return;
						}
						if((input[0] & GameInput.keyMasks[7]) != 0) {
							counters[2] = 0;
						}
				}
			}
		}
	}
	private void updateState() {
		// The animation counters only advance in phases 4 and 12. counters[8] also advances in
		// phase 12.
		if(((counters[0] == 4 ? 1 : 0) | (counters[0] == 12 ? 1 : 0)) != 0) {
			++counters[7];
			if(counters[7] == animFrames3[counters[1]][counters[6]].length) {
				counters[7] = 0;
			}
			if(counters[0] == 12) {
				++counters[8];
				if(counters[8] == animTable[animTable.length - 1].length) {
					counters[8] = 0;
				}
			}
		}
		int i;
		if(counters[0] == 4) {
			for(i = spriteAttrs.length - 5; i < spriteAttrs.length; ++i) {
				// In phase 4 the last five sprites toggle frame 11 and 12 each time their position
				// reaches a multiple of 44.
				if(spriteAttrs[i][1] % 44 == 0) {
					spriteFrames[i][0] = (short)(spriteFrames[i][0] == 11 ? 12 : 11);
				}
			}
		}
		if(counters[0] >= 0 && counters[0] < 8) {
			for(i = 0; i < spriteAttrs.length; ++i) {
				spriteAttrs[i][1] -= spriteAttrs[i][0];
				// Positions wrap modulo 352, the same width that is passed to renderer.loadLevel.
				// A Java remainder keeps the sign, so a position moving left can become negative.
				spriteAttrs[i][1] %= 352;
			}
		}
		if(counters[0] > 8 && counters[0] < counters[10]) {
			layoutSprites(new byte[][]{{0, 0, (byte)flagData[0].length, (byte)flagData.length, 16, 16, (byte)flagData[0].length, (byte)flagData.length}}, (byte)0, 240, 80, (short)(actionTable[1][0] * 16 + 8), (short)(actionTable[1][1] * 16 + 16), (short)0);
		}
		// counters[5] is a one-shot request to go to the next phase. It is cleared as soon as it
		// is used.
		if(counters[5] == 1) {
			++counters[0];
			counters[5] = 0;
		} else {
			if(counters[0] >= 0 && counters[0] < 4) {
				++counters[0];
				if(counters[0] == 4) {
					counters[1] = 3;
					counters[6] = 1;
					counters[7] = 0;
				}
			} else {
				if(counters[0] > 4 && counters[0] < 12) {
					++counters[0];
					if(counters[0] == 12) {
						counters[1] = 1;
						counters[6] = 1;
						counters[7] = 0;
					}
				} else {
					// In phase 12, stepping onto a cell with a positive flag moves to sub-state 1.
					// A flag of 1 instead requests the next phase straight away.
					if(counters[0] == 12) {
						if(((actionTable[0][0] != actionTable[1][0] ? 1 : 0) | (actionTable[0][1] != actionTable[1][1] ? 1 : 0)) != 0 && flagData[actionTable[1][1]][actionTable[1][0]] > 0) {
							counters[2] = 1;
							if(flagData[actionTable[1][1]][actionTable[1][0]] == 1) {
								counters[2] = 0;
								counters[5] = 1;
							}
						}
					} else {
						if(counters[0] > 12 && counters[0] < counters[10]) {
							++counters[0];
						} else if(counters[0] == counters[10]) {
							if(counters[2] == 2) {
								endState = 11;
							} else {
								nextStage();
							}
						}
					}
				}
			}
		}
	}
	private void render() {
		renderer.loadLevel(tileImages2, 352, spriteAttrs, spriteFrames, digitImages, beginText, bgImages, flagData, actionTable, cellTimers, spriteImages, animFrames3, effectImages, animTable, cellFlags2, levelIndex, currentCell, levelData);
	}
	private void reset() {
		frameImages = null;
		clearCounters();
		stopInput();
		charImages = null;
		bulletImages = null;
		hintImages = null;
		bgImages = null;
		digitImages = null;
		beginText = null;
		mapHeader = null;
		tileAttributes = null;
		cellTypes = null;
		blockedGrid = null;
		alertState = null;
		actors = null;
		background = null;
		collisionMap = null;
		actorA = null;
		enemies = null;
		doors = null;
		colCounts = null;
		colliders = null;
		bonuses = null;
		doorSlots = null;
		actorB = null;
		actorC = null;
		encounter = null;
		eventSink = null;
		animState = null;
		bossText = null;
		hints = null;
		cellFlags = null;
		counters[0] = 0;
		counters[10] = 5;
		// The previous position is synced to the current one before the stage restarts.
		events1[0] = 0;
		actionTable[0][0] = actionTable[1][0];
		actionTable[0][1] = actionTable[1][1];
		actionTable[0][2] = actionTable[1][2];
		if(events[0] == 1) {
			setupState((byte[])null, 0);
		} else {
			if(events[1] == 1) {
				setupState((byte[])null, 1);
			}
		}
		// The event flags are cleared after they are used to choose setupState.
		events = new byte[]{0, 0, 0};
		nextStage();
	}
	private void runStage(byte stage) {
		// Loading is spread over one step per call while counters[0] is below counters[10]. Steps
		// 0 to 4 must run in order, because step 2 sizes its grids from the header that step 1
		// read, and step 3 parses that data.
		if(counters[0] < counters[10]) {
			if(counters[0] == 0) {
				mapHeader = new byte[2][8];
				tileAttributes = new byte[2][];
				cellTypes = new byte[2][];
				actors = new ActorList(10);
				cellTimers = new short[2][14];

				for(int i = 0; i < cellTimers.length; ++i) {
					for(int j = 8; j < cellTimers[i].length; ++j) {
						// Slots 8 to 13 of each timer row start at -1, and slots 0 to 7 start at
						// 0.
						cellTimers[i][j] = -1;
					}
				}

				background = new ActorList(10);
				actorA = new Actor(10);
				enemies = new ActorList(10);
				levelLoaded = false;
			} else if(counters[0] == 1) {
				loadMapData(stage);
			} else if(counters[0] == 2) {
				// The grids are rows by columns, using header bytes 7 and 6. A first slot of -1
				// marks a cell as empty.
				blockedGrid = new byte[mapHeader[0][7]][mapHeader[0][6]][9];

				for(int i = 0; i < blockedGrid.length; ++i) {
					for(int j = 0; j < blockedGrid[i].length; ++j) {
						blockedGrid[i][j][0] = -1;
					}
				}

				alertState = new byte[2];

				for(int i = 0; i < alertState.length; ++i) {
					alertState[i] = 1;
				}

				collisionMap = new byte[mapHeader[0][7]][mapHeader[0][6]][2];

				for(int i = 0; i < collisionMap.length; ++i) {
					for(int j = 0; j < collisionMap[i].length; ++j) {
						collisionMap[i][j][0] = -1;
					}
				}
			} else if(counters[0] == 3) {
				// encounter must be set up before buildSpawns and the later sound choice read it.
				setupEncounters(mapHeader[1], cellTypes[1], tileAttributes[1]);
				locateMarkers(mapHeader[1], cellTypes[1], tileAttributes[1]);
				buildSpawns(mapHeader[1], cellTypes[1], tileAttributes[1]);
				buildDoors(mapHeader[1], cellTypes[1], tileAttributes[1]);
				loadImages();
			} else if(counters[0] == 4) {
				loadLevel(stage);
				generateKeyCode();
			}

			++counters[0];
		} else {
			// Once loading is finished, the encounter kind picks the sound effect. For kind 1 the
			// effect index is shifted by the subtype 0 to 2.
			if(encounter[0] == 2) {
				sound.playEffect(0, levelIndex[0]);
			} else if(encounter[0] == 1) {
				sound.playEffect(1 + encounter[2], levelIndex[0]);
			} else if(encounter[0] == 0) {
				sound.playEffect(4, levelIndex[0]);
			}

			nextStage();
		}
	}
	private void generateKeyCode() {
		// keyCode length is one more than the hitBoxes[1] count for the segment that matches the
		// mapped level.
		keyCode = new byte[hitBoxes[1][Resources.findSegment(hitBoxes[0], toMappedLevel(actionTable[1][2]))] + 1];
		// keyCode[0] is a total in the range 2*len to 2*len+5, or lower if randomInt can be
		// negative. The following entries each take about total/count plus 0 to 2. When what
		// remains would drop to zero or below, that entry takes the remainder and the loop stops,
		// so later entries can stay 0.
		keyCode[0] = (byte)(Resources.randomInt() % 6 + 2 * keyCode.length);
		byte remaining = keyCode[0];

		for(int i = 1; i < keyCode.length; ++i) {
			keyCode[i] = (byte)(Resources.randomInt() % 3 + keyCode[0] / hitBoxes[1][Resources.findSegment(hitBoxes[0], toMappedLevel(actionTable[1][2]))]);
			if(remaining - keyCode[i] <= 0) {
				keyCode[i] = remaining;
				break;
			}

			remaining = (byte)(remaining - keyCode[i]);
		}

	}
	private void setupEncounters(byte[] header, byte[] cells, byte[] tiles) {
		encounter = new int[5];
		// abs(flag) of 1 is encounter 2, 2 to 40 is encounter 1, and above 40 is encounter 0. Only
		// encounter 1 looks for a subtype row, type 5 or type 9 with attribute 16, and it takes
		// the first match.
		if(Resources.absByte(actionTable[1][2]) == 1) {
			encounter[0] = 2;
			playerState[0] = 7;
			playerState[1] = 6;
		} else if(Resources.absByte(actionTable[1][2]) <= 40) {
			encounter[0] = 1;
			encounter[1] = 3000;
			colCounts = new int[]{1, -1, 300 + Resources.randomInt() % 100};
			colliders = new int[10][7];

			for(int i = 0; i < colliders.length; ++i) {
				colliders[i][0] = -1;
			}
		} else {
			encounter[0] = 0;
		}

		if(encounter[0] == 1) {
			for(int i = 0; i < tiles.length / 4; ++i) {
				if(tiles[i * 4] == 5) {
					encounter[2] = 1;
					encounter[3] = i;
					return;
				}

				if(tiles[i * 4] == 9 && tiles[i * 4 + 2] == 16) {
					encounter[2] = 2;
					encounter[3] = i;
					return;
				}
			}

			encounter[2] = 0;
		}

	}
	private void loadImages() {
		hintImages = new Image[imageOffsets[18] - imageOffsets[17]];

		for(int i = 0; i < hintImages.length; ++i) {
			hintImages[i] = getImage(imageOffsets[17] + i);
		}

	}
	private void locateMarkers(byte[] header, byte[] cells, byte[] tiles) {
		int[] markers = new int[]{-1, -1};
		int count = 0;

		int i;
		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 11) {
				markers[0] = i;
				break;
			}
		}

		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 12) {
				markers[1] = i;
				break;
			}
		}

		if(markers[0] >= 0) {
			int cell;
			for(cell = 0; cell < cells.length; ++cell) {
				if(cells[cell] == markers[0]) {
					++count;
				}
			}

			if(count > 0) {
				doors = new int[count][8];
				int slot = 0;

				for(cell = 0; cell < cells.length; ++cell) {
					if(cells[cell] == markers[0]) {
						doors[slot][0] = cell;
						doors[slot][6] = markers[0];
						doors[slot][7] = markers[1];
						++slot;
					}
				}

			}
		}
	}
	private void buildSpawns(byte[] header, byte[] cells, byte[] tiles) {
		if(Resources.absByte(actionTable[1][2]) <= 40) {
			int tile = -1;
			int count = 0;

			int i;
			for(i = 0; i < tiles.length / 4; ++i) {
				if(tiles[i * 4] == 10) {
					tile = i;
					break;
				}
			}

			// A tile index of 0 is treated as not found here, unlike buildDoors, which accepts 0.
			if(tile > 0) {
				for(i = 0; i < cells.length; ++i) {
					if(cells[i] == tile) {
						++count;
					}
				}

				if(count > 0) {
					bonuses = new int[count][6];
					int slot = 0;

					for(i = 0; i < cells.length; ++i) {
						if(cells[i] == tile) {
							bonuses[slot][0] = i;
							// Cell i converts to a map position using the width in header byte 2
							// and the origin in bytes 0 and 1. Example: width 10 and i 23 give
							// column 3 and row 2, plus the origin.
							bonuses[slot][1] = i % mapHeader[1][2] + mapHeader[1][0];
							bonuses[slot][2] = i / mapHeader[1][2] + mapHeader[1][1];
							bonuses[slot][3] = 1;
							bonuses[slot][4] = 0;
							++slot;
						}
					}

				}
			}
		} else if(Resources.absByte(actionTable[1][2]) == 120) {
			bonuses = new int[12][6];
		} else {
			bonuses = new int[1][6];
		}

	}
	private void buildDoors(byte[] header, byte[] cells, byte[] tiles) {
		int tile = -1;
		int count = 0;

		int i;
		for(i = 0; i < tiles.length / 4; ++i) {
			if(tiles[i * 4] == 13 && tiles[i * 4 + 1] == 1 && tiles[i * 4 + 2] == 0) {
				tile = i;
				break;
			}
		}

		if(tile >= 0) {
			for(i = 0; i < cells.length; ++i) {
				if(cells[i] == tile) {
					++count;
				}
			}

			if(count > 0) {
				doorSlots = new int[count][3];
				int slot = 0;

				for(i = 0; i < cells.length; ++i) {
					if(cells[i] == tile) {
						doorSlots[slot][0] = i;
						doorSlots[slot][1] = 1;
						doorSlots[slot][2] = 0;
						++slot;
					}
				}

			}
		}
	}
	private void loadMapData(int mapIndex) {
		short[] offsets = new short[]{0, 497, 927, 1361, 1843, 2281, 2723, 3133, 3575, 4173, 4631, 5189, 5651, 6081, 6699, 7285, 7727, 8153, 8999, 9437, 10283, 10761, 11191, 11633, 12095, 12777, 13263, 13729, 14351, 14781, 15291, 15721, 16407, 16905, 17391, 17889, 18347, 18789, 19227, 19665, 20143};
		if(buffers[0] == null) {
			buffers[0] = new byte[offsets[offsets.length - 1]];
			Resources.readResource(buffers[0], "map_pdat", 1);
		}

		// mapIndex counts from 1, and map n is the byte range offsets[n-1] to offsets[n]. Example:
		// map 1 spans bytes 0 to 497, so 497 bytes are copied. mapIndex 0 would read offsets[-1].
		byte[] data = new byte[offsets[mapIndex] - offsets[mapIndex - 1]];
		System.arraycopy(buffers[0], offsets[mapIndex - 1], data, 0, data.length);
		int pos = 0;
		mapHeader[0][6] = mapHeader[1][6] = data[pos++];
		mapHeader[0][7] = mapHeader[1][7] = data[pos++];

		for(int j = 0; j < 2; ++j) {
			for(int i = 0; i < 6; ++i) {
				mapHeader[j][i] = data[pos++];
			}

			tileAttributes[j] = new byte[data[pos++] * 4];
			cellTypes[j] = new byte[mapHeader[j][2] * mapHeader[j][3]];

			// stored column by column, kept as rows of four
			for(int i = 0; i < tileAttributes[j].length; ++i) {
				// Cells are stored in column-major order, four bytes per row. The index i maps to
				// row i % rows and column i / rows, where rows is length/4. Example: with 3 rows
				// and 12 bytes, byte 4 lands at row 1, column 1, which is index 5.
				tileAttributes[j][i % (tileAttributes[j].length / 4) * 4 + i / (tileAttributes[j].length / 4)] = data[pos++];
			}

			for(int i = 0; i < cellTypes[j].length; ++i) {
				cellTypes[j][i] = data[pos++];
			}
		}

		// The whole pack is released after a single map is read. The next call reads "map_pdat"
		// again.
		buffers[0] = null;
	}
	private void loadLevel(int stage) {
		if(stage > 1) {
			short[] offsets = new short[]{0, 30, 60, 78, 108, 145, 186, 224, 261, 298, 316, 350, 394, 435, 453, 487, 524, 571, 601, 619, 656, 693, 723, 764, 782, 823, 867, 908, 952, 986, 1027, 1045, 1089, 1126, 1171, 1212, 1249, 1286, 1304, 1322};
			if(buffers[1] == null) {
				buffers[1] = new byte[offsets[offsets.length - 1]];
				Resources.readResource(buffers[1], "map_edat", 1);
			}

			// Stage n reads the range offsets[n-2] to offsets[n-1]. Example: stage 2 covers bytes
			// 0 to 30. Stages 0 and 1 never get here because of the stage > 1 guard.
			byte[] data = new byte[offsets[stage - 1] - offsets[stage - 2]];
			System.arraycopy(buffers[1], offsets[stage - 2], data, 0, data.length);
			int pos = 0;
			byte[] origin = new byte[6];

			int i;
			for(i = 0; i < 6; ++i) {
				origin[i] = data[pos++];
			}

			byte[] tiles = new byte[data[pos++] * 4];

			// stored column by column, kept as rows of four
			for(i = 0; i < tiles.length; ++i) {
				// Same column-major to rows-of-four remapping as in loadMapData.
				tiles[i % (tiles.length / 4) * 4 + i / (tiles.length / 4)] = data[pos++];
			}

			// big-endian spawn count, three bytes per spawn
			byte[] spawns = new byte[((data[pos++] & 0xff) << 24 | (data[pos++] & 0xff) << 16 | (data[pos++] & 0xff) << 8 | data[pos++] & 0xff) * 3];

			for(i = 0; i < spawns.length; ++i) {
				spawns[i] = data[pos++];
			}

			// The pack is dropped once this stage's slice is copied, so each later stage reads the
			// resource again.
			buffers[1] = null;
			addSprites(origin, tiles, spawns);
			loadTileImages(tiles);
			processEvents(tiles);
		} else {
			eventSink = new SequenceTracker(25, levelIndex[5], levelIndex[4]);
			animState = new byte[2];
		}

	}
	private void processEvents(byte[] tiles) {
		for(int i = 0; i < tiles.length; i += 4) {
			int kind = tiles[i] - 14;
			// Once actorB exists, later rows of kind 6 to 11 skip this branch entirely. actorC is
			// only made in the same pass that creates actorB.
			if(actorB == null && kind >= 6 && kind <= 11) {
				actorB = new Actor(13);
				if(actorC == null && kind >= 8 && kind <= 11) {
					actorC = new Actor(4);
				}
			} else if(kind == 12) {
				if(actionTable[1][2] > 0) {
					loadBossText(kind - 12);
					encounter[4] = 0;
				}
			} else if(kind == 13 && actionTable[1][2] > 0) {
				loadBossText(kind - 12);
				encounter[4] = 1;
			}
		}

	}
	private void loadBossText(int index) {
		// The text is loaded only once. A second boss row keeps the text of the first and only
		// updates encounter[4].
		if(bossText == null) {
			bossText = Resources.loadStrings(new StringBuffer().append(levelIndex[4]).append("bossdie").append(index).toString());
		}

	}
	private void addSprites(byte[] origin, byte[] tiles, byte[] spawns) {
		for(int i = 0; i < spawns.length; i += 3) {
			// Layout: kind, x, y, then the template bytes, then 20 trailing slots that all start
			// at -1.
			byte[] sprite = new byte[3 + templates[0].length + 20];
			// A spawn's first byte is a row index into tiles, and its kind is that row's type
			// minus 14. The kind also selects the row of templates.
			sprite[0] = (byte)(tiles[spawns[i] * 4] - 14);
			sprite[1] = (byte)(origin[0] + spawns[i + 1]);
			sprite[2] = (byte)(origin[1] + spawns[i + 2] + 1);
			System.arraycopy(templates[sprite[0]], 0, sprite, 3, templates[sprite[0]].length);

			for(int j = 0; j < sprite.length - 3 - templates[0].length; ++j) {
				sprite[3 + templates[0].length + j] = -1;
			}

			background.add(sprite);
		}

	}
	private void loadTileImages(byte[] tiles) {
		for(int i = 0; i < tiles.length; i += 4) {
			int kind = tiles[i] - 14;
			switch(kind) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
				if(charImages == null) {
					charImages = new Image[6][];
				}

				if(charImages[kind] == null) {
					charImages[kind] = new Image[imageOffsets[12 + kind] - imageOffsets[11 + kind]];

					for(int j = 0; j < charImages[kind].length; ++j) {
						charImages[kind][j] = getImage(imageOffsets[11 + kind] + j);
					}
				}
				break;
			case 6:
			case 7:
				// Each kind group replaces bulletImages. The last matching row in tiles decides
				// which set is kept.
				bulletImages = new Image[imageOffsets[19] - imageOffsets[18]];

				for(int j = 0; j < bulletImages.length; ++j) {
					bulletImages[j] = getImage(imageOffsets[18] + j);
				}

				if(charImages == null) {
					charImages = new Image[6][];
				}

				if(charImages[0] == null) {
					charImages[0] = new Image[imageOffsets[12] - imageOffsets[11]];

					for(int j = 0; j < charImages[0].length; ++j) {
						charImages[0][j] = getImage(imageOffsets[11] + j);
					}
				}
				break;
			case 8:
			case 9:
				bulletImages = new Image[imageOffsets[20] - imageOffsets[19]];

				for(int j = 0; j < bulletImages.length; ++j) {
					bulletImages[j] = getImage(imageOffsets[19] + j);
				}

				if(charImages == null) {
					charImages = new Image[6][];
				}

				if(charImages[1] == null) {
					charImages[1] = new Image[imageOffsets[13] - imageOffsets[12]];

					for(int j = 0; j < charImages[1].length; ++j) {
						charImages[1][j] = getImage(imageOffsets[12] + j);
					}
				}
				break;
			case 10:
			case 11:
				bulletImages = new Image[imageOffsets[21] - imageOffsets[20]];

				for(int j = 0; j < bulletImages.length; ++j) {
					bulletImages[j] = getImage(imageOffsets[20] + j);
				}

				if(charImages == null) {
					charImages = new Image[6][];
				}

				if(charImages[4] == null) {
					charImages[4] = new Image[imageOffsets[16] - imageOffsets[15]];

					for(int j = 0; j < charImages[4].length; ++j) {
						charImages[4][j] = getImage(imageOffsets[15] + j);
					}
				}
				break;
			case 12:
				bulletImages = new Image[imageOffsets[22] - imageOffsets[21]];

				for(int j = 0; j < bulletImages.length; ++j) {
					bulletImages[j] = getImage(imageOffsets[21] + j);
				}
				break;
			case 13:
				bulletImages = new Image[imageOffsets[23] - imageOffsets[22]];

				for(int j = 0; j < bulletImages.length; ++j) {
					bulletImages[j] = getImage(imageOffsets[22] + j);
				}
			}
		}

	}
	private void renderTitle() {
		renderer.setBackdrop(frameImages);
	}
	private void handleRelease(int[] input) {
		if(counters[1] == 1 && (input[0] & GameInput.keyMasks[6]) != 0) {
			counters[1] = 0;
		}

	}
}
