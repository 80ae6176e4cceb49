package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants
{
  public byte[] cellFlags3;
  public int cursor = 0;
  GameCanvas listener;
  MusicPlayer sound;
  ResourceReader levelArchive;
  KeyInput input;
  public GameScene renderer;
  private Image[] frameImages;
  private int[] counters = new int[30];
  public int endState = 5;
  byte[] levelIndex;
  short[] imageOffsets = { 0, 23, 27, 63, 77, 99, 104, 114, 136, 141, 159, 165, 173, 179, 184, 187, 189, 193, 200, 209, 217, 222,
      228, 230, 233 };
  Image[] tileImages;
  Image[] tileImages2;
  String[] aboutText;
  public byte currentCell;
  byte[][] levelData;
  short[][] spriteFrames;
  short[][] spriteAttrs;
  Image[] digitImages;
  Image[] bgImages;
  String[] beginText;
  private byte[][] flagData;
  private byte[][] actionTable;
  private byte[] cellFlags2;
  byte[][] mapHeader;
  byte[][] tileAttributes;
  byte[][] cellTypes;
  short[][] cellTimers;
  Image[] spriteImages;
  byte[][][] animFrames3;
  ActorList enemies;
  ActorList actors;
  byte[][][] collisionMap;
  byte[] playerState;
  byte[][][] blockedGrid;
  byte[] events;
  int[] encounter;
  Image[][] digitImages2;
  Image[][] charImages;
  ActorList background;
  byte[][] templates;
  Image[] bulletImages;
  int[][] doors;
  int[] colCounts;
  int[][] bonuses;
  int[][] doorSlots;
  Image[] hintImages;
  Actor actorA;
  Actor actorB;
  Actor actorC;
  byte[][][] pathData;
  int[][] cellFlags;
  int[] counters2;
  byte[][] recordSlots;
  String alphabet = "abcdefghijklmnopqrstuvwxyz ";
  byte[][] alphabetRows;
  Image[] extraImages;

  private void stepSprites(Actor sprites)
  {
    if (sprites != null)
    {
      // drop sprites marked as finished
      for (int i = 0; i < sprites.size(); i++)
      {
        // Removing at index i shifts the next sprite into slot i, and the loop then advances past
        // it, so two adjacent finished sprites in a row leave the second one in place until the
        // next call.
        if (sprites.get(i)[1] == -1)
          sprites.remove(i);
      }
      for (int i = 0; i < sprites.size(); i++)
      {
        int[] s = sprites.get(i);
        // s[0] is the sprite kind and s[1] its phase; phase -1 marks it for removal on the next
        // call.
        switch (s[0])
        {
        case 0:
        case 1:
        case 2:
          switch (s[1])
          {
          case 0:
            // Phase 0 is a countdown in s[5]; at zero the sprite moves to phase 1 with s[2] reset.
            if (s[5] == 0)
            {
              s[1] = 1;
              s[2] = 0;
            }
            else {
              s[5] -= 1;
            }
            break;
          case 1:
            if (s[0] == 2)
            {
              // Kind 2 turns into an actor placed at the sprite's tile (pixel position divided by
              // 16) and then retires at once.
              addActor(actors, new byte[] { 20, (byte)(s[3] / 16), (byte)(s[4] / 16), 8, 0, 5, 0, -1, 0, 0, 0, 5, 1, 0, 1, 0, 1, 0, 1, 0, 0, 0 });

              s[1] = -1;
            }
            else if (s[4] >= s[6])
            {
              // The entry holds 3 header bytes (kind, tile x, tile y), then a copy of the template
              // row for the kind, then 20 bytes filled with -1. It is sized from templates[0], so
              // every template row must be at least as long as the row for this kind.
              byte[] spawn = new byte[3 + templates[0].length + 20];
              spawn[0] = (byte)s[0];
              spawn[1] = (byte)(s[3] / 16);
              spawn[2] = (byte)(s[4] / 16);
              System.arraycopy(templates[spawn[0]], 0, spawn, 3, templates[spawn[0]].length);
              for (int j = 0; j < spawn.length - 3 - templates[0].length; j++)
                spawn[(3 + templates[0].length + j)] = -1;
              // This overwrites the template's byte at offset 3, so the template value at that
              // position never reaches the background list.
              spawn[6] = 4;
              background.add(spawn);
              s[1] = -1;
            }
            break;
          }
          break;
        case 3:
        case 4:
        case 5:
          switch (s[1])
          {
          case 0:
            if (s[5] == 0)
            {
              s[1] = 1;
              s[2] = 0;
            }
            else {
              s[5] -= 1;
            }
            break;
          case 1:
            // Phase 1 counts s[5] up to the limit in s[8]. s[6] carries a frame value: 0 for kind
            // 3, and for the other kinds it cycles 0, 1, 2 with the count.
            if (s[5] == s[8]) {
              s[1] = 2;
              s[2] = 0;
              // s[2] was set to 0 just above, so only the kind test matters here. Kinds 4 and 5
              // add an entry to actorC with index 0 or 1 and the current position.
              if ((s[2] == 0) && ((s[0] == 4) | (s[0] == 5)))
                actorC.add(new int[] { s[0] - 4, s[3], s[4] });
            } else {
              if (s[0] == 3)
                s[6] = 0;
              else
                s[6] = (s[5] % 3);
              s[5] += 1;
            }if ((s[5] >= 4) && (s[2] == 0))
              s[2] = 1; break;
          case 2:
            // Phase 2 walks s[2] through pathData[kind][2], then switches to phase 3.
            if (s[2] < pathData[s[0]][s[1]].length - 1)
              s[2] += 1;
            else {
              s[1] = 3;
              s[2] = 0;
            }break;
          case 3:
            // left the map area
            if ((s[3] < 0) | (s[4] < 0) | 
              (s[3] > mapHeader[1][6] * mapHeader[1][4]) | 
              (s[4] > mapHeader[1][7] * mapHeader[1][5]))
              s[1] = -1;
            break;
          }
          break;
        }
      }
    }
  }

  private void applySpriteMotion(Actor sprites)
  {
    if (sprites != null)
    {
      for (int i = 0; i < sprites.size(); i++)
      {
        int[] s = sprites.get(i);

        switch (s[0])
        {
        case 0:
        case 1:
          if (s[1] != 1)
            break;
          // Kinds 0 and 1 fall 2 pixels per tick only while in phase 1; kind 2 never moves here.
          s[4] += 2; break;
        case 3:
        case 4:
        case 5:
          if (s[1] == 1)
          {
            // s[7] is the direction; each case adds a small random spread, for example 6 to 8
            // pixels upward for direction 0. This only holds if Resources.randomInt() returns
            // non-negative values, because a negative value gives a negative remainder.
            switch (s[7])
            {
            case 0:
              s[4] -= (6 + Resources.randomInt() % 3);
              break;
            case 1:
              s[3] += (5 + Resources.randomInt() % 3);
              s[4] -= (5 + Resources.randomInt() % 3);
              break;
            case 2:
              s[3] += (3 + Resources.randomInt() % 4);
              break;
            case 3:
              s[4] += (3 + Resources.randomInt() % 6);
              break;
            case 4:
              s[3] -= (5 + Resources.randomInt() % 4);
              break;
            case 5:
              s[3] -= (3 + Resources.randomInt() % 3);
              s[4] -= (4 + Resources.randomInt() % 3);
            }
          }
          else if (s[1] == 3) {
            // Phase 3 drops the sprite 16 pixels per tick until stepSprites sees it leave the map.
            s[4] += 16;
          }
          break;
        }
      }
    }
  }

  private void saveGame()
  {
    // loadGame frees the level assets and folds the level bonus into the total stored at
    // playerState[33..36]; the saves below depend on that total already being updated.
    loadGame();
    if (toMappedLevel(actionTable[1][2]) == 39)
    {
      digitImages = new Image[14];
      for (int i = 0; i < digitImages.length; i++)
        digitImages[i] = getImage(imageOffsets[3] + i);
      // The mapped level 39 gets 14 digit frames taken from image group 3.
      cellTimers = new short[1][14];
      for (int i = 0; i < spriteAttrs.length; i++)
        spriteAttrs[i][1] = 0;
    }
    // Record indices follow 2 + cell*5 + n with n from 1 to 5, so each cell owns five consecutive
    // records after the first two.
    counters[9] = 0;
    counters[0] = 0;
    counters[10] = 10;
    if (toMappedLevel(actionTable[1][2]) == 39)
    {
      int index = Resources.indexOfByte(cellFlags2, toMappedLevel(actionTable[1][2]));
      if (index < cellFlags2.length)
        cellFlags2[index] = (byte)-cellFlags2[index];
      if ((!isPuzzleSolved()) && (cellFlags3[currentCell] == 0))
      {
        cursor = 0;
        listener.sendEvent(2, cursor);
      }
    }
    writeRecord(2 + currentCell * 5 + 3, Resources.prefixLength(cellFlags2));
    if (actionTable[1][2] > 0)
    {
      flagData[actionTable[1][1]][actionTable[1][0]] = (byte)(-actionTable[1][2]);
      actionTable[1][2] = (byte)-actionTable[1][2];
    }
    if (isPuzzleSolved())
    {
      flagData[2][1] = 0;
      flagData[1][1] = 120;
    }
    writeRecord(2 + currentCell * 5 + 2, Resources.packTable(flagData));
    writeRecord(2 + currentCell * 5 + 4, Resources.packTable(actionTable));
    restoreState();
    // Only the first 21 bytes of playerState are saved; the 4-byte counters from offset 21 onward
    // are left out of this record.
    byte[] playerCopy = new byte[21];
    System.arraycopy(this.playerState, 0, playerCopy, 0, playerCopy.length);
    writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(playerCopy));
    int bonus = 0;
    for (int j = 0; j < flagData.length; j++)
    {
      for (int k = 0; k < flagData[j].length; k++)
      {
        // Bonus counts the flags that are negative and not -128. -128 cannot be negated in a byte,
        // so it is excluded.
        if ((flagData[j][k] >= 0) || (flagData[j][k] == -128))
          continue;
        bonus++;
      }
    }
    // The cell summary keeps the bonus count in byte 0 and the finished-cell count in byte 1; both
    // are truncated to a byte.
    levelData[currentCell][0] = (byte)bonus;
    int score = 0;
    int k = 0;
    while (k < cellFlags2.length)
    {
      if (cellFlags2[k] < 0)
        score++;
      k++;
    }
    levelData[currentCell][1] = (byte)score;
    writeRecord(2 + currentCell * 5 + 1, Resources.prefixLength(levelData[currentCell]));
    input.setTrack(levelIndex[5]);
    if (encounter[0] == 2)
      endState = 17;
    else
      nextStage();
  }

  private boolean isPuzzleSolved()
  {
    if (flagData[2][1] < 0)
    {
      int j;
      // Solved means flagData[2][1] is negative and every cellFlags2 entry is <= 0. An empty
      // cellFlags2 counts as solved.
      for (j = 0; (j < cellFlags2.length) && (cellFlags2[j] <= 0); j++);
      if (j == cellFlags2.length)
      {
        return true;
      }
    }
    return false;
  }

  private void loadGame()
  {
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
    actors = null;
    background = null;
    collisionMap = null;
    actorA = null;
    enemies = null;
    doors = null;
    colCounts = null;
    bonuses = null;
    doorSlots = null;
    actorB = null;
    actorC = null;
    cellFlags = null;
    counters2 = new int[6];
    // The four ints are read from playerState at offsets 21, 25, 29 and 33; the last one is the
    // running total that is written back below.
    this.counters2[0] = Resources.readInt(playerState, 21);
    this.counters2[1] = Resources.readInt(playerState, 25);
    // Integer division rounds the encounter value down to a multiple of 10 before halving it. For
    // example, 47 becomes 40 / 10 * 5 = 20.
    this.counters2[2] = (encounter[1] / 10 * 5);
    this.counters2[3] = Resources.readInt(playerState, 29);
    this.counters2[4] = Resources.readInt(playerState, 33);
    this.counters2[5] = playerState[10];
    // Bonus is counters 0 + 1 + 2 minus counter 3. For example, 100 + 50 + 20 - 30 = 140 is added
    // to the total, and a bonus of zero or less leaves the total unchanged.
    int bonus = this.counters2[0] + this.counters2[1] + this.counters2[2] - this.counters2[3];
    int score = this.counters2[4];
    if (bonus > 0)
    {
      // store the new total big-endian at bytes 33..36
      score += bonus;
      this.playerState[33] = (byte)((score & 0xFF000000) >> 24);
      this.playerState[34] = (byte)((score & 0xFF0000) >> 16);
      this.playerState[35] = (byte)((score & 0xFF00) >> 8);
      this.playerState[36] = (byte)(score & 0xFF);
    }
    if ((((toMappedLevel(actionTable[1][2]) == 39) && (this.events[0] == 1)) | (this.events[2] == 1)))
    {
      // A result below the table length means the score placed, which starts name entry:
      // counters[11] = 1 sends input to the name editor.
      counters[2] = insertRecord(score);
      if (counters[2] < this.recordSlots.length)
      {
        counters[1] = 0;
        counters[11] = 1;
        counters[3] = 0;
        counters[13] = 2;
        counters[4] = 0;
      }
    }
  }

  // Inserts the score into the sorted table; returns its row, or the table length if it did not place.
  private int insertRecord(int value)
  {
    int j = this.recordSlots.length - 1;
    // The table is sorted high to low by the int at offset 3, and a score only moves above
    // strictly smaller scores. For example, with rows 90, 70, 50, a score of 70 lands at row 2,
    // below the existing 70.
    while ((j >= 0) && (value > Resources.readInt(this.recordSlots[j], 3)))
    {
      j--;
    }
    if (j < this.recordSlots.length - 1)
    {
      // Rows are shifted down from the bottom up so each row is copied before it is overwritten;
      // the last row drops out.
      for (int k = this.recordSlots.length - 1; k > j + 1; k--) {
        System.arraycopy(this.recordSlots[(k - 1)], 0, this.recordSlots[k], 0, this.recordSlots[k].length);
      }
      this.recordSlots[(j + 1)][3] = (byte)((value & 0xFF000000) >> 24);
      this.recordSlots[(j + 1)][4] = (byte)((value & 0xFF0000) >> 16);
      this.recordSlots[(j + 1)][5] = (byte)((value & 0xFF00) >> 8);
      this.recordSlots[(j + 1)][6] = (byte)(value & 0xFF);
      return j + 1;
    }
    return this.recordSlots.length;
  }

  private void handleInput3(int[] keys)
  {
    // counters[9] is the results screen mode: 0 totals, 1 name entry, 2 high score table, 3 win
    // text.
    switch (counters[9])
    {
    case 0:
      if (counters[4] == 1)
      {
        if ((keys[0] & KeyInput.keyMasks[6]) != 0)
        {
          if (counters[11] == 0)
          {
            if (events[0] == 1)
            {
              if (toMappedLevel(actionTable[1][2]) == 39)
              {
                counters[9] = 3;
                counters[0] = 0;
                counters[10] = 8;
                counters[5] = 0;
                counters[4] = 0;
                loadWinText();
                input.setTrack((byte)(levelIndex[5] + input.pollCount() / 3));
              }
              else
              {
                endState = 17;
              }
            }
            else {
              endState = 11;
            }
          } else {
            counters[9] = 1;
            counters[0] = 0;
            counters[10] = 2;
            counters[3] = 0;
            counters[13] = 4;
            counters[5] = 0;
            // counters[15..17] hold the highest letter index for each of the three initials, and
            // counters[5..7] hold the current letters.
            counters[15] = (alphabet.length() - 1);
            counters[6] = 0;
            counters[16] = (alphabet.length() - 1);
            counters[7] = 0;
            counters[17] = (alphabet.length() - 1);
            counters[8] = 0;
          }
        }
      }
      break;
    case 1:
      if ((keys[0] & KeyInput.keyMasks[6]) != 0)
      {
        counters[8] = 1;
        recordSlots[counters[2]][0] = (byte)counters[5];
        recordSlots[counters[2]][1] = (byte)counters[6];
        recordSlots[counters[2]][2] = (byte)counters[7];
        writeRecord(2, Resources.packTable(recordSlots));
      }
      else if (((keys[0] & KeyInput.keyMasks[1]) != 0) | (((keys[1] & KeyInput.keyMasks[1]) != 0) && (input.pollKey(1) % 5 == 0)))
      {
        // counters[0] is the initial being edited, so 5 + counters[0] is that letter and 15 +
        // counters[0] its limit.
        if (counters[(5 + counters[0])] > 0)
          counters[(5 + counters[0])] -= 1;
        else
          counters[(5 + counters[0])] = counters[(15 + counters[0])];
      }
      else if (((keys[0] & KeyInput.keyMasks[2]) != 0) | (((keys[1] & KeyInput.keyMasks[2]) != 0) && (input.pollKey(2) % 5 == 0)))
      {
        if (counters[(5 + counters[0])] < counters[(15 + counters[0])])
          counters[(5 + counters[0])] += 1;
        else
          counters[(5 + counters[0])] = 0;
      }
      else if (((keys[0] & KeyInput.keyMasks[3]) != 0) | (((keys[1] & KeyInput.keyMasks[3]) != 0) && (input.pollKey(3) % 5 == 0)))
      {
        // Moving between initials wraps between 0 and counters[10].
        if (counters[0] > 0)
          counters[0] -= 1;
        else
          counters[0] = counters[10];
      }
      else if (((keys[0] & KeyInput.keyMasks[4]) != 0) | (((keys[1] & KeyInput.keyMasks[4]) != 0) && (input.pollKey(4) % 5 == 0)))
      {
        if (counters[0] < counters[10])
          counters[0] += 1;
        else
          counters[0] = 0;
      }
      break;
    case 2:
      if ((keys[0] & KeyInput.keyMasks[7]) != 0)
      {
        counters[9] = 0;
        counters[1] = counters[11];
        if (events[0] == 1)
        {
          if (toMappedLevel(actionTable[1][2]) == 39)
          {
            counters[9] = 3;
            counters[0] = 0;
            counters[10] = 8;
            counters[5] = 0;
            counters[4] = 0;
            loadWinText();
            input.setTrack((byte)(levelIndex[5] + input.pollCount() / 3));
          }
          else
          {
            endState = 17;
          }
        }
        else {
          endState = 11;
        }
      } else {
        if ((keys[0] & KeyInput.keyMasks[6]) == 0)
          break;
        // This sends the top score, read from row 0, to the listener.
        listener.sendEvent(1, Resources.readInt(this.recordSlots[0], 3));
      }
      break;
    case 3:
      if ((counters[0] != 4) || 
        ((keys[0] & KeyInput.keyMasks[5]) == 0)) break;
      counters[4] += 1;
      // counters[14] is the number of win text pages, so reaching it marks the text as finished.
      if (counters[4] == counters[14])
        counters[5] = 1;
      break;
    }
  }

  private void loadWinText()
  {
    if (aboutText == null)
    {
      beginText = Resources.getString("" + levelIndex[4] + "win");
      // This is the page count rounded up. For example, 10 lines at 4 per page gives 2 + 1 = 3
      // pages.
      counters[14] = (beginText.length / Resources.levelIds[levelIndex[4]][0] + (beginText.length % Resources.levelIds[levelIndex[4]][0] == 0 ? 0 : 1));
    }
  }

  private void advanceAnimation()
  {
    switch (counters[9])
    {
    case 0:
      if (counters[0] < counters[10])
      {
        counters[0] += 1;
      }
      else if (counters[4] == 0)
      {
        this.counters2[0] = 0;
        this.counters2[1] = 0;
        this.counters2[2] = 0;
        this.counters2[3] = 0;
        // This reloads the big-endian total from playerState[33..36], while the other totals are
        // cleared for display.
        this.counters2[4] = (~0 & (this.playerState[33] & 0xFF) << 24 | (this.playerState[34] & 0xFF) << 16 | (this.playerState[35] & 0xFF) << 8 | this.playerState[36] & 0xFF);
        this.counters2[5] = this.playerState[10];
        counters[4] = 1;
      }

      break;
    case 1:
      if (counters[8] == 1)
      {
        counters[9] = 2;
        counters[3] = 0;
        counters[13] = 4;
      }
      else if (counters[3] < counters[13])
      {
        counters[3] += 2;
      } else {
        counters[3] = 0;
      }
      break;
    case 2:
      if (counters[3] < counters[13])
        counters[3] += 1;
      else
        counters[3] = 0;
      break;
    case 3:
      if (counters[0] == 4)
      {
        counters[7] += 1;
        if (counters[7] == this.animFrames3[counters[1]][counters[6]].length)
          counters[7] = 0;
      }
      if (counters[0] == 4)
      {
        for (int i = this.spriteAttrs.length - 5; i < this.spriteAttrs.length; i++)
        {
          // Only the last five sprite rows swap between frame 11 and frame 12, and only when their
          // position is a multiple of 44.
          if (this.spriteAttrs[i][1] % 44 != 0)
            continue;
          this.spriteFrames[i][0] = ((short)(this.spriteFrames[i][0] == 11 ? 12 : 11));
        }
      }

      if ((counters[0] >= 0) && (counters[0] < 8))
      {
        for (int i = 0; i < this.spriteAttrs.length; i++)
        {
          // The last five rows move the opposite way to the others; positions stay within a 352
          // wide strip, which is the same width passed to the renderer. A negative position stays
          // negative after Java's %.
          if (i < this.spriteAttrs.length - 5)
            this.spriteAttrs[i][1] += this.spriteAttrs[i][0];
          else
            this.spriteAttrs[i][1] -= this.spriteAttrs[i][0];
          this.spriteAttrs[i][1] %= 352;
        }
      }
      if (counters[5] == 1)
      {
        counters[0] += 1;
        counters[5] = 0;
      }
      else if ((counters[0] >= 0) && (counters[0] < 4))
      {
        counters[0] += 1;
        if (counters[0] == 4)
        {
          counters[1] = 2;
          counters[6] = 1;
          counters[7] = 0;
        }
      }
      else if ((counters[0] < counters[10]) && (counters[0] > 4))
        counters[0] += 1;
      else if (counters[0] == counters[10])
        endState = 11;
      break;
    }
  }

  private void handleInput(int[] keys)
  {
    handleInput3(keys);
  }

  private void updateFrame2()
  {
    advanceAnimation();
  }

  private void drawGame()
  {
    renderer.loadWaves(counters2, tileImages2, levelIndex, frameImages, recordSlots, digitImages2, spriteImages, animFrames3, alphabet, 352, this.spriteAttrs, this.spriteFrames, this.digitImages, beginText, this.cellTimers);
  }

  private void startLevel()
  {
    loadGame();
    restoreState();
    playerState[10] = 1;
    playerState[9] = 1;
    byte[] playerCopy = new byte[21];
    System.arraycopy(playerState, 0, playerCopy, 0, playerCopy.length);
    writeRecord(2 + currentCell * 5 + 5, Resources.prefixLength(playerCopy));
    if (extraImages == null)
    {
      counters[0] = 0;
      counters[1] = 23;
      counters[10] = (this.imageOffsets[(counters[1] + 1)] - this.imageOffsets[counters[1]]);
      extraImages = new Image[counters[10]];
      // The loop steps i and counters[0] together, so counters[0] ends equal to the image count of
      // group 23.
      for (int i = counters[0]; i < counters[10]; counters[0] += 1)
      {
        extraImages[counters[0]] = getImage(this.imageOffsets[counters[1]] + counters[0]);
        i++;
      }

    }

    // A negative counters[9] means the intro is running; stepAnimation and onKeyEvent handle it
    // before the results modes.
    counters[9] = -1;
    counters[0] = 0;
    counters[10] = 4;
    counters[5] = 0;
    counters[15] = 6;
    counters[6] = 0;
    counters[7] = 0;
    counters[17] = (alphabetRows.length - 1);
    input.setTrack(levelIndex[5]);
    sound.playTrack(6, levelIndex[0]);
    nextStage();
  }

  private void onKeyEvent(int[] keys)
  {
    if (counters[9] >= 0)
      handleInput3(keys);
    else if (counters[0] == counters[10])
    {
      // Fire is accepted only after the intro slide-in and its text counter have both finished.
      if (((keys[0] & KeyInput.keyMasks[6]) != 0) && (counters[5] == counters[15]))
        counters[6] = 1;
    }
  }

  private void stepAnimation()
  {
    if (counters[9] >= 0)
    {
      advanceAnimation();
    }
    else
    {
      if (counters[6] == 0)
      {
        if (counters[0] < counters[10])
        {
          counters[0] += 1;
        }
        else if (counters[5] < counters[15])
          counters[5] += 1;
      } else {
        // Once fire is accepted the intro slides back out, then hands over to results mode 0.
        if (counters[0] > 0)
        {
          counters[0] -= 1;
        }
        else {
          counters[9] = 0;
          counters[0] = 0;
          counters[10] = 10;
        }
      }
      if (counters[7] < counters[17])
        counters[7] += 1;
      else
        counters[7] = 0;
    }
  }

  private void drawMenu()
  {
    renderer.loadItems(counters2, tileImages2, levelIndex, frameImages, recordSlots, digitImages2, spriteImages, alphabet, extraImages, alphabetRows);
  }

  private void restoreAudio()
  {
    sound.stopPlayer();
    nextStage();
  }

  private void clearFrame()
  {
  }

  private void resetRenderer()
  {
    this.renderer.reset();
  }

  private void loadRecords(int slot)
  {
    short[] offsets = { 0, 7, 48, 51, 286, 297, 306, 328 };

    byte[][] chunks = new byte[12][];
    byte[] blob = new byte[offsets[(offsets.length - 1)]];
    Resources.readResource(blob, "rms_init.data", 1);

    levelArchive = new ResourceReader("pock_pock_hot");
    if (levelArchive.recordCount() == 0)
    {
      // On first run the archive is seeded with twelve records; records 7 to 11 copy the layout of
      // records 2 to 6 for the second cell.
      for (int k = 0; k < chunks.length; k++)
      {
        // chunks 7..11 reuse the layout of chunks 2..6
        int off = k >= 7 ? 2 + k - 7 : k;

        chunks[k] = new byte[offsets[(off + 1)] - offsets[off]];
        System.arraycopy(blob, offsets[off], chunks[k], 0, chunks[k].length);
        levelArchive.write(chunks[k], 0, chunks[k].length);
      }
    }
    else if (slot >= 0)
    {
      // Only chunk layout 6 is rewritten on reset. Its byte 10 is set before the copy, so the
      // copied data overwrites it.
      for (int k = 2 + slot * 5; k < 2 + slot * 5 + 5; k++)
      {
        int off = k >= 7 ? 2 + k - 7 : k;

        chunks[k] = new byte[offsets[(off + 1)] - offsets[off]];
        if (off == 6)
        {
          chunks[k][10] = 1;
          System.arraycopy(blob, offsets[off], chunks[k], 0, chunks[k].length);
          writeRecord(k + 1, chunks[k]);
        }
      }
    }

    levelArchive.flush();
  }

  private void writeRecord(int index, byte[] bytes)
  {
    // Each write is flushed at once, so a later failure does not lose records already saved.
    levelArchive.writeAt(index, bytes, 0, bytes.length);
    levelArchive.flush();
  }

  private void updateTimer(int[] timer)
  {
    if (timer != null)
    {
      // The timer alternates between two phases. Phase 0 counts down and then holds phase 1 for
      // 1200 to 1699 ticks. Phase 1 counts down and then picks a new direction 0 to 3 and a gap of
      // 100 to 149 ticks.
      switch (timer[0])
      {
      case 0:
        if (timer[2] == 0)
        {
          timer[0] = 1;
          timer[2] = (1200 + Resources.randomInt() % 500);
        }
        else
        {
          timer[2] -= 1;
        }break;
      case 1:
        if (timer[2] == 0)
        {
          timer[0] = 0;
          timer[1] = (Resources.randomInt() % 4);
          timer[2] = (100 + Resources.randomInt() % 50);
        }
        else
        {
          timer[2] -= 1;
        }break;
      }
    }
  }

  private void spawnSprites(int[] state, int[][] sprites)
  {
    // New sprites spawn only while the timer is in phase 0. Slots whose first value is -1 are free
    // and get filled; live sprites only take on the new direction.
    if ((state != null) && (state[0] == 0))
    {
      for (int i = 0; i < sprites.length; i++)
      {
        if (sprites[i][0] == -1)
        {
          // state[1] picks the map edge the sprite enters from
          switch (state[1])
          {
          case 0:
            sprites[i] = new int[] { 0, Resources.randomInt() % 30, state[1], 0, 0, Resources.randomInt() % (mapHeader[0][6] * mapHeader[0][4]), mapHeader[0][7] * mapHeader[0][5] };
            break;
          case 1:
            sprites[i] = new int[] { 0, Resources.randomInt() % 30, state[1], 0, 0, Resources.randomInt() % (mapHeader[0][6] * mapHeader[0][4]), 0 };
            break;
          case 2:
            sprites[i] = new int[] { 0, Resources.randomInt() % 30, state[1], 0, 0, mapHeader[0][6] * mapHeader[0][4], Resources.randomInt() % (mapHeader[0][7] * mapHeader[0][5]) };
            break;
          case 3:
            sprites[i] = new int[] { 0, Resources.randomInt() % 30, state[1], 0, 0, 0, Resources.randomInt() % (mapHeader[0][7] * mapHeader[0][5]) };
          }

        }
        else
        {
          sprites[i][2] = state[1];
        }
      }
    }
  }
}
