package game.level;

import app.data.GameConstants;
import app.data.Resources;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
  public GameScene renderer;

  byte[] levelIndex;

  Image[] hintImages;

  byte[][] mapHeader;

  byte[][] tileAttributes;

  byte[][] cellTypes;

  ActorList enemies;

  ActorList actors;

  byte[] playerState;

  byte[][][] blockedGrid;

  byte[] alertState;

  ActorList background;

  byte[][] templates;

  byte[][][] animFrames4;

  byte[][][] blockMasks;

  byte[][] cooldowns;

  Image[] images;

  Actor actorA;

  int[] counters2;

  private void updateEntities(ActorList tempMovement) {
    for (int i = 0; i < tempMovement.size(); i++) {
      switch ((tempMovement.get(i))[0]) {
        case 3:
          if ((tempMovement.get(i))[6] == 2 && (tempMovement.get(i))[7] == 0) {
            for (int j = 0; j < this.actors.size(); j++) {
              // A state of -1 marks the actor hit; the first hit ends the scan, so one shot
              // affects at most one actor.
              if ((this.actors.get(j))[5] >= 0 && (this.actors.get(j))[5] <= 4 &&
                  intersectsDir(
                  (this.actors.get(j))[1] * 16 + (this.actors.get(j))[3] - 8 + 2,
                  (this.actors.get(j))[2] * 16 + (this.actors.get(j))[4] - 16 + 2, 12, 12,
                  (tempMovement.get(i))[1] * 16 + (tempMovement.get(i))[3] -
                  ((tempMovement.get(i))[12] >> 1),
                  (tempMovement.get(i))[2] * 16 + (tempMovement.get(i))[4] -
                  (tempMovement.get(i))[13], (tempMovement.get(i))[12],
                  (tempMovement.get(i))[13], (tempMovement.get(i))[5])) {
                (this.actors.get(j))[5] = -1;
                // Only raises the alert from 0 to 1; a higher alert level is left untouched.
                if (this.alertState[1] == 0)
                  this.alertState[1] = 1;
                break;
              }
            }
            // Enemies are only hit in levels where levelIndex[1] is 1.
            if (this.levelIndex[1] == 1)
              for (int j = 0; j < this.enemies.size(); j++) {
                if ((this.enemies.get(j))[3] == 1 &&
                    (this.enemies.get(j))[0] != 8 &&
                    intersectsDir((this.enemies.get(j))[1] * 16,
                    (this.enemies.get(j))[2] * 16, 16, 16,
                    (tempMovement.get(i))[1] * 16 + (tempMovement.get(i))[3] -
                    ((tempMovement.get(i))[12] >> 1),
                    (tempMovement.get(i))[2] * 16 + (tempMovement.get(i))[4] -
                    (tempMovement.get(i))[13], (tempMovement.get(i))[12],
                    (tempMovement.get(i))[13], (tempMovement.get(i))[5]))
                  (this.enemies.get(j))[3] = -1;
              }
          }
          break;
        case 4:
          if ((tempMovement.get(i))[6] == 2 && (tempMovement.get(i))[9] == 0) {
            int[] p = {
                (tempMovement.get(i))[1] * 16 + (tempMovement.get(i))[3],
                (tempMovement.get(i))[2] * 16 + (tempMovement.get(i))[4] -
                ((tempMovement.get(i))[13] >> 1) };
            // Index order up, down, left, right matches direction codes 0..3 in [5]; the spawn
            // point is 8 pixels out from the centre.
            int[][] pp = { { 0, -8 }, { 0, 8 }, { -8, 0 }, { 8, 0 } };
            this.actorA.spawn(new int[] { 0, 0, 0, p[0] +
                              pp[(tempMovement.get(i))[5]][0], p[1] +
                              pp[(tempMovement.get(i))[5]][1],
                              (tempMovement.get(i))[5], 0, 0 });
            (tempMovement.get(i))[9] = 40;
          }
          break;
        case 7:
          if ((tempMovement.get(i))[6] == 3 && (tempMovement.get(i))[7] == 0 &&
              tempMovement.size() < 7) {
            byte[] used = new byte[12];
            for (int j = 0; j < 4; j++) {
              // Picks up to four distinct slots out of 12; a repeated draw is not retried, so
              // fewer than four may spawn.
              int r = Resources.randomInt() % used.length;
              if (used[r] == 0) {
                this.actorA.spawn(new int[] { 3, 0, 0,
                                  (tempMovement.get(i))[1] * 16 + 8,
                                  ((tempMovement.get(i))[2] - 1) * 16, r, 0, 0 });
                used[r] = 1;
              }
            }
          }
          break;
        case 8:
          // This case checks the size of actorA, while case 7 checks the size of the scanned list.
          if ((tempMovement.get(i))[6] == 3 && (tempMovement.get(i))[7] == 0 &&
              this.actorA.size() < 7) {
            byte[] used = new byte[12];
            for (int j = 0; j < 4; j++) {
              int r = Resources.randomInt() % used.length;
              if (used[r] == 0) {
                this.actorA.spawn(new int[] { 2, 0, 0,
                                  (tempMovement.get(i))[1] * 16 + 8,
                                  ((tempMovement.get(i))[2] - 1) * 16, r, 0, 0 });
                used[r] = 1;
              }
            }
          }
          break;
        case 9:
          if ((tempMovement.get(i))[6] == 3 && (tempMovement.get(i))[7] == 0) {
            // Vertical reach is 1 tile when the sub-tile y offset [4] is 0, otherwise 2.
            int y = 2;
            if ((tempMovement.get(i))[4] == 0)
              y = 1;
            byte[][] p = {
                { -1, (byte) -y, 0 }, { -1, (byte) y, 1 }, { 0, (byte) y, 1 },
                { 0, (byte) -y, 0 }, { 1, (byte) -y, 0 }, { 1, (byte) -y, 1 } };
            for (int j = 0; j < p.length; j++) {
              if (canMoveTo(new byte[] { (byte) ((tempMovement.get(i))[1] + p[j][0]),
                             (byte) (((tempMovement.get(i))[2] + p[j][1]) - 1) },
                  this.blockedGrid, tempMovement) &&
                  !collides(new byte[] { 20,
                            (byte) ((tempMovement.get(i))[1] + p[j][0]),
                            (byte) ((tempMovement.get(i))[2] + p[j][1]), 8, 0, 3, 0,
                            p[j][2], 0, 0, 30, 5,
                            (byte) (1 + this.levelIndex[1] * 2), 0,
                            (byte) (1 + this.levelIndex[1] * 2), 0,
                            (byte) (1 + this.levelIndex[1] * 2), 0,
                            (byte) (1 + this.levelIndex[1] * 2), 0,
                            0 }, this.playerState, p[j][2], 0)) {
                addActor(this.actors,
                         new byte[] { 20, (byte) ((tempMovement.get(i))[1] + p[j][0]),
                         (byte) ((tempMovement.get(i))[2] + p[j][1]), 8, 0, 3, 0,
                         p[j][2], 0, 0, 30, 5,
                         (byte) (1 + this.levelIndex[1] * 2), 0,
                         (byte) (1 + this.levelIndex[1] * 2), 0,
                         (byte) (1 + this.levelIndex[1] * 2), 0,
                         (byte) (1 + this.levelIndex[1] * 2), 0, 0, 0 });
                // skip the paired offset after a successful spawn
                if (j % 2 == 0)
                  j++;
              }
            }
          }
          break;
        case 10:
        case 11:
          if ((tempMovement.get(i))[6] == 2) {
            if ((tempMovement.get(i))[9] == 0) {
              int[] p = {
                  (tempMovement.get(i))[1] * 16 + (tempMovement.get(i))[3],
                  (tempMovement.get(i))[2] * 16 + (tempMovement.get(i))[4] -
                  ((tempMovement.get(i))[13] >> 1) };
              int[][] pp = {
                  { -2, -((tempMovement.get(i))[13] >> 1) },
                  { 2, -((tempMovement.get(i))[13] >> 1) },
                  { -2, (tempMovement.get(i))[13] >> 1 },
                  { 2, (tempMovement.get(i))[13] >> 1 },
                  { -((tempMovement.get(i))[12] >> 1), -2 },
                  { -((tempMovement.get(i))[12] >> 1), 2 },
                  { (tempMovement.get(i))[12] >> 1, -2 },
                  { (tempMovement.get(i))[12] >> 1, 2 } };
              // Eight projectiles, two per side; j / 2 gives directions 0,0,1,1,2,2,3,3 matching
              // the pairs in pp.
              for (int j = 0; j < pp.length; j++)
                this.actorA.spawn(new int[] { 0, 0, 0, p[0] + pp[j][0],
                                  p[1] + pp[j][1], j / 2, 0, 0 });
              (tempMovement.get(i))[9] = 30;
            }
            if ((tempMovement.get(i))[10] == 0) {
              setPathCells(-1, this.mapHeader, this.cellTypes, this.tileAttributes,
              new byte[] { (tempMovement.get(i))[1],
              (byte) ((tempMovement.get(i))[2] - 1) });
              (tempMovement.get(i))[10] = (byte) (80 +
                  Resources.randomInt() % 40);
            }
            if ((tempMovement.get(i))[11] == 0) {
              (tempMovement.get(i))[11] = (byte) (60 +
                  Resources.randomInt() % 60);
              // Caps growth: no new spawns once this list already holds four actors; each pass may
              // add up to four.
              if (tempMovement.size() < 4) {
                byte[][] p = {
                    { 0, -3, 0 },
                    { 0,
                    (((tempMovement.get(i))[4] == 0) ? ((byte) -1)
                     : ((byte) -2)), 1 },
                    { (((tempMovement.get(i))[3] >= 8) ? ((byte) -2)
                     : ((byte) -3)), -1, 2 },
                    { (((tempMovement.get(i))[3] >= 8) ? ((byte) 3)
                     : ((byte) 2)), -1, 3 } };
                for (int j = 0; j < p.length; j++) {
                  if (canMoveTo(
                    new byte[] { (byte) ((tempMovement.get(i))[1] + p[j][0]),
                    (byte) (((tempMovement.get(i))[2] + p[j][1]) - 1) }, this.blockedGrid,
                    tempMovement)) {
                    // Same 3 + template + 20 layout; the 20 trailing slots are all filled with
                    // this offset's direction code p[j][2].
                    byte[] spawned = new byte[3 + (this.templates[0]).length + 20];
                    spawned[0] = 4;
                    spawned[1] = (byte) ((tempMovement.get(i))[1] + p[j][0]);
                    spawned[2] = (byte) ((tempMovement.get(i))[2] + p[j][1]);
                    System.arraycopy(this.templates[spawned[0]], 0, spawned, 3,
                                     (this.templates[spawned[0]]).length);
                    for (int k = 0; k < spawned.length -
                                 3 - (this.templates[0]).length; k++)
                      spawned[3 + (this.templates[0]).length + k] = p[j][2];
                    tempMovement.add(spawned);
                  }
                }
              }
            }
          }
          break;
        case 12:
        case 14:
          if ((tempMovement.get(i))[6] == 1 &&
              (tempMovement.get(i))[10] < 0) {
            (tempMovement.get(i))[10] = (byte) ((tempMovement.get(i))[10] + 1);
            switch (Resources.randomInt() % 3) {
              case 0:
                byte[][] p = { { 0, -2, 0 }, { 0, 2, 1 }, { -2, 0, 2 },
                    { 2, 0, 3 } };
                for (int j = 0; j < p.length; j++) {
                  byte[] v1 = { (byte) ((tempMovement.get(i))[1] + p[j][0]),
                      (byte) (((tempMovement.get(i))[2] + p[j][1]) - 1) };
                  // Bitwise | evaluates all four bounds tests. The first offset that falls outside
                  // the map ends the whole loop, so later offsets are not tried even if they would
                  // fit.
                  if ((v1[0] < 0) | (v1[0] >= this.mapHeader[0][6]) |
                      (v1[1] < 0) | (v1[1] >= this.mapHeader[0][7]))
                    break;
                  if (canMoveTo(
                    new byte[] { (byte) ((tempMovement.get(i))[1] + p[j][0]),
                    (byte) (((tempMovement.get(i))[2] + p[j][1]) - 1) }, this.blockedGrid,
                    tempMovement) &&
                      !collides(new byte[] { 20,
                                (byte) ((tempMovement.get(i))[1] + p[j][0]),
                                (byte) ((tempMovement.get(i))[2] + p[j][1]), 8, 0, 3, 0,
                                p[j][2], 0, 0, 30, 5,
                                (byte) (1 + this.levelIndex[1] * 2), 0,
                                (byte) (1 + this.levelIndex[1] * 2), 0,
                                (byte) (1 + this.levelIndex[1] * 2), 0,
                                (byte) (1 + this.levelIndex[1] * 2), 0,
                                0 }, this.playerState, p[j][2], 0))
                    addActor(this.actors, new byte[] { 20,
                             (byte) ((tempMovement.get(i))[1] + p[j][0]),
                             (byte) ((tempMovement.get(i))[2] + p[j][1]), 8, 0, 3, 0,
                             p[j][2], 0, 0, 30, 5,
                             (byte) (1 + this.levelIndex[1] * 2), 0,
                             (byte) (1 + this.levelIndex[1] * 2), 0,
                             (byte) (1 + this.levelIndex[1] * 2), 0,
                             (byte) (1 + this.levelIndex[1] * 2), 0, 0,
                             0 });
                }
                break;
              case 1:
                // Only spawns when this actor is alone in the list, so at most one extra is added
                // this way.
                if (tempMovement.size() == 1) {
                  int r = 0;
                  // Same rejection sampling as in updateMovement: it never ends if no cell of the
                  // area is free.
                  do {
                    r = Resources.randomInt() %
                        (this.cellTypes[0]).length;
                  } while (!canMoveTo(
                    new byte[] { (byte) (r % this.mapHeader[0][2] +
                    this.mapHeader[0][0]),
                    (byte) (r / this.mapHeader[0][2] + this.mapHeader[0][1] -
                    1) },
                    this.blockedGrid, tempMovement));
                  // Layout of a spawned actor: kind, tile x, tile y, the template bytes, then 20
                  // slots of planned moves.
                  byte[] spawned = new byte[3 + (this.templates[0]).length + 20];
                  spawned[0] = 14;
                  spawned[1] = (byte) (r % this.mapHeader[0][2] +
                                  this.mapHeader[0][0]);
                  spawned[2] = (byte) (r / this.mapHeader[0][2] +
                                  this.mapHeader[0][1]);
                  System.arraycopy(this.templates[spawned[0]], 0, spawned, 3,
                                   (this.templates[spawned[0]]).length);
                  // A fresh random-warper starts with every move slot at -1, meaning no planned
                  // step.
                  for (int j = 0; j < spawned.length -
                      3 - (this.templates[0]).length; j++)
                    spawned[3 + (this.templates[0]).length + j] = -1;
                  tempMovement.add(spawned);
                }
                break;
            }
          } else if ((tempMovement.get(i))[6] == 3 &&
                     (tempMovement.get(i))[7] == 0) {
            spawnRandomItem(this.enemies,
                            localIndex(new int[] { (tempMovement.get(i))[1],
                                       (tempMovement.get(i))[2] - 1 },
                                       this.mapHeader[1]), this.mapHeader[1], 1);
            int[] p = {
                (tempMovement.get(i))[1] * 16 + (tempMovement.get(i))[3],
                (tempMovement.get(i))[2] * 16 + (tempMovement.get(i))[4] -
                ((tempMovement.get(i))[13] >> 1) };
            for (int j = 0; j < 8; j++)
              this.actorA.spawn(new int[] { 1, 0, 0, p[0], p[1], j, 0, 0 });
          } else if ((tempMovement.get(i))[6] == 6 &&
                     canMoveTo(new byte[] { (tempMovement.get(i))[1],
                               (byte) ((tempMovement.get(i))[2] - 1) },
                               this.blockedGrid, tempMovement)) {
            byte kind = 0;
            // The counter [8] picks the drop: above 11 always kind 20, 7..11 randomly 20 or 22,
            // 1..6 kind 22; at 0 kind stays 0 and falls to the else branch, so 22 is added too.
            if ((tempMovement.get(i))[8] > 11) {
              kind = 20;
            } else if ((tempMovement.get(i))[8] > 6) {
              kind = (byte) (20 + Resources.randomInt() % 2 * 2);
            } else if ((tempMovement.get(i))[8] > 0) {
              kind = 22;
            }
            if (kind == 20) {
              addActor(this.actors, new byte[] { 20, (tempMovement.get(i))[1],
                       (tempMovement.get(i))[2], 8, 0, 1, 0, -1, 0, 0, 30, 5,
                       (byte) (1 + this.levelIndex[1] * 2), 0,
                       (byte) (1 + this.levelIndex[1] * 2), 0,
                       (byte) (1 + this.levelIndex[1] * 2), 0,
                       (byte) (1 + this.levelIndex[1] * 2), 0, 0, 0 });
            } else {
              addActor(this.actors, new byte[] { 22, (tempMovement.get(i))[1],
                       (tempMovement.get(i))[2], 8, 0, 1, 2, -1, 1, 0, 30, 127,
                       127, 0, 127, 0, 127, 0, 127, 0,
                       0, 0 });
            }
          }
          break;
        case 13:
          if ((tempMovement.get(i))[6] == 6) {
            if (canMoveTo(new byte[] { (tempMovement.get(i))[1],
                          (byte) ((tempMovement.get(i))[2] - 1) },
                          this.blockedGrid, tempMovement)) {
              addActor(this.actors, new byte[] { 22, (tempMovement.get(i))[1],
                       (tempMovement.get(i))[2], 8, 0, 1, 2, -1, 1, 0, 30, 127,
                       127, 0, 127, 0, 127, 0, 127, 0,
                       0, 0 });
            }
          } else if ((tempMovement.get(i))[6] == 0 &&
                     (tempMovement.get(i))[7] == 0) {
            setPathCells(-1, this.mapHeader, this.cellTypes, this.tileAttributes,
            new byte[] { (tempMovement.get(i))[1],
            (byte) ((tempMovement.get(i))[2] - 1) });
          }
          break;
      }
    }
  }

  /**
   * Advances frame s2[7] while the direction and state in s2[5],[6] still match s1; any change
   * restarts at frame 0. The frame wraps at the animFrames4 sequence length.
   */
  private void advanceAnimation(byte[] s1, byte[] s2) {
    if (s2[5] == s1[0] && s2[6] == s1[1]) {
      if (s2[6] >= 0) {
        s2[7] = (byte) (s2[7] + 1);
        if (s2[7] == (this.animFrames4[s2[0]][s2[6]]).length)
          s2[7] = 0;
      }
    } else {
      s2[7] = 0;
    }
  }

  /**
   * Sets flag [14] when the player is within Manhattan distance 6 tiles (kind 4) or 12 (others).
   * Kinds 10 and 11 are measured from one row higher.
   */
  private void updateNearFlag(byte[] enemy, byte[] player) {
    int[] a = new int[2];
    a[0] = enemy[1];
    a[1] = enemy[2];
    if ((enemy[0] == 10) | (enemy[0] == 11))
      a[1] = a[1] - 1;
    if (enemy[0] == 4) {
      if (Resources.absInt(player[0] - a[0]) +
          Resources.absInt(player[1] - a[1]) <= 6) {
        enemy[14] = 1;
      } else {
        enemy[14] = 0;
      }
    } else if (Resources.absInt(player[0] - a[0]) +
               Resources.absInt(player[1] - a[1]) <= 12) {
      enemy[14] = 1;
    } else {
      enemy[14] = 0;
    }
  }

  /**
   * Kind 4 sees 4 tiles ahead, every other kind 6.
   */
  private boolean checkAttackRange(byte[] enemy, byte[] player) {
    if (enemy[0] == 4) {
      return collidesInDirection(enemy, player, 4);
    }
    return collidesInDirection(enemy, player, 6);
  }

  /**
   * Builds four strips d tiles long on each side of the enemy box (up, down, left, right). Kind 4
   * only tests the strip matching its facing [5]; others test all four. Example: d=4 makes each
   * strip 64 pixels deep.
   */
  private boolean collidesInDirection(byte[] enemy, byte[] player, int d) {
    int[] a = {
        enemy[1] * 16 + enemy[3] - (enemy[12] >> 1),
        enemy[2] * 16 + enemy[4] - enemy[13] };
    int[][] c = {{a[0], a[1] - d * 16, enemy[12], d * 16},
        {a[0], a[1] + enemy[13], enemy[12], d * 16},
        {a[0] - d * 16, a[1], d * 16, enemy[13]},
        {a[0] + enemy[12], a[1], d * 16, enemy[13]}};
    for (int i = 0; i < c.length; i++) {
      if (((enemy[0] != 4) |
           ((enemy[0] == 4) && enemy[5] == i)) &&
          intersects(c[i][0], c[i][1], c[i][2], c[i][3],
                     player[0] * 16 - 8, player[1] * 16 - 16, 16, 16)) {
        return true;
      }
    }
    return false;
  }

  private void updateMovement(ActorList actors, byte[][][] blockData) {
    for (int i = 0; i < actors.size(); i++) {
      switch ((actors.get(i))[0]) {
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
          if (((actors.get(i))[6] == 1) | ((actors.get(i))[6] == 2)) {
            if ((actors.get(i))[15] == -1) {
              if ((((actors.get(i))[0] == 4) | ((actors.get(i))[0] == 10)) |
                  ((actors.get(i))[0] == 11))
                updateNearFlag(actors.get(i), this.playerState);
              // A chasing actor takes the first direction not blocked by terrain or other actors,
              // then plans a path from the tile one step that way.
              if ((actors.get(i))[14] != 0) {
                // first free direction, then a path towards the player
                byte dir = 0;
                for (dir = 0; dir < 4 &&
                     (
                     (scanEdge(dir, (actors.get(i))[1], (actors.get(i))[2],
                               (actors.get(i))[3], (actors.get(i))[4],
                               (actors.get(i))[12], (actors.get(i))[13],
                               blockData, 0, dir,
                               this.blockMasks[(actors.get(i))[0]][(actors.get(i))[6] -
                               1])[0]) == 1 | checkBlocked(actors.get(i), actors,
                                                           dir, 0)); dir++)
                  ;
                // dir reaches 4 when every direction is blocked, and no path is planned then.
                if (dir >= 0 && dir <= 3) {
                  byte[][] p = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
                  byte[] p1 = {
                      (byte) ((actors.get(i))[1] + p[dir][0] -
                              this.mapHeader[1][0]),
                      (byte) ((actors.get(i))[2] + p[dir][1] -
                              this.mapHeader[1][1]) };
                  byte[] p2 = { (byte) (this.playerState[0] -
                                        this.mapHeader[1][0]),
                      (byte) (this.playerState[1] - this.mapHeader[1][1] - 1) };
                  byte[] moves = new byte[19];
                  byte r = PathFinder.findPath(p1[0], p1[1], p2[0], p2[1],
                      blockData, moves, (byte) ((actors.get(i))[12] / 16),
                      (byte) ((actors.get(i))[13] / 16),
                      this.blockMasks[(actors.get(i))[0]][(actors.get(i))[6] -
                      1]);
                  // A result r of 0 or more fills slot 0 with the first step, then r+1 path moves
                  // (stored minus 1), then -1. r == -2 copies moves without clearing the tail.
                  if (r >= 0) {
                    for (int k = 3 + this.templates.length; k < (actors.get(i)).length; k++) {
                      int l = k - (3 + this.templates.length);
                      if (l == 0) {
                        (actors.get(i))[k] = dir;
                      } else if (l - 1 <= r) {
                        (actors.get(i))[k] = (byte) (moves[l - 1] - 1);
                      } else {
                        (actors.get(i))[k] = -1;
                      }
                    }
                  } else if (r == -2) {
                    for (int k = 3 + this.templates.length; k < (actors.get(i)).length; k++) {
                      int l = k - (3 + this.templates.length);
                      if (l == 0) {
                        (actors.get(i))[k] = dir;
                      } else if (l - 1 <= moves.length) {
                        (actors.get(i))[k] = (byte) (moves[l - 1] - 1);
                      }
                    }
                  }
                }
              } else {
                // An idle actor, or one with no direction (-1), picks a random direction half the
                // time and keeps it for 0..19 steps.
                if (Resources.randomInt() % 2 == 0 |
                    (actors.get(i))[5] == -1) {
                  byte dir = (byte) (Resources.randomInt() % 4);
                  byte steps = (byte) (Resources.randomInt() % 20);
                  for (int k = 3 + this.templates.length; k < (actors.get(i)).length; k++) {
                    if (k - (3 + this.templates.length) <= steps) {
                      (actors.get(i))[k] = dir;
                    } else {
                      (actors.get(i))[k] = -1;
                    }
                  }
                }
              }
              (actors.get(i))[15] = 0;
              (actors.get(i))[17] = 0;
              byte slot = (byte) (3 + this.templates.length + (actors.get(i))[15]);
              if ((actors.get(i))[slot] != -1) {
                (actors.get(i))[5] = (actors.get(i))[slot];
              }
            } else {
              byte slot = (byte) (3 + this.templates.length + (actors.get(i))[15]);
              if (scanEdge((actors.get(i))[5], (actors.get(i))[1],
                           (actors.get(i))[2], (actors.get(i))[3],
                           (actors.get(i))[4], (actors.get(i))[12],
                           (actors.get(i))[13], blockData, 0, (actors.get(i))[5],
                           this.blockMasks[(actors.get(i))[0]][(actors.get(i))[6] -
                           1])[0] == 1 |
                  ((actors.get(i))[2] == 8 &&
                   (actors.get(i))[3] == 0 &&
                   (slot == (actors.get(i)).length | (actors.get(i))[slot] == -1)) |
                  checkBlocked(actors.get(i), actors, (actors.get(i))[5], 0)) {
                (actors.get(i))[15] = -1;
              } else {
                int delta = 0;
                byte maxLen = this.cooldowns[(actors.get(i))[0]][(actors.get(i))[6] - 1];
                // The last step of a run, or a change of direction next, moves with mode 0; a step
                // continuing in the same direction uses mode 1.
                if ((slot + 1 == (actors.get(i)).length) |
                    (slot + 1 < (actors.get(i)).length &&
                     (actors.get(i))[slot + 1] != (actors.get(i))[slot])) {
                  byte r = 0;
                  // Probes ahead in 2-pixel increments up to the cooldowns limit; r ends at the
                  // first blocked distance, or just past the limit.
                  for (r = 0; r <= maxLen &&
                        !(
                  (scanEdge((actors.get(i))[5], (actors.get(i))[1],
                            (actors.get(i))[2], (actors.get(i))[3],
                            (actors.get(i))[4], (actors.get(i))[12],
                            (actors.get(i))[13], blockData, r, (actors.get(i))[5],
                            this.blockMasks[(actors.get(i))[0]][(actors.get(i))[6] -
                            1])[0]) == 1 | checkBlocked(actors.get(i), actors,
                      (actors.get(i))[5], r));
                      r += 2) {
                    ;
                  }
                  moveActor(actors.get(i), 1, r, (actors.get(i))[5], (byte) 0,
                      this.cooldowns[(actors.get(i))[0]][(actors.get(i))[6] - 1]);
                } else {
                  byte r = 0;
                  for (r = 0; r <= maxLen &&
                        !(
                  (scanEdge((actors.get(i))[5], (actors.get(i))[1],
                            (actors.get(i))[2], (actors.get(i))[3],
                            (actors.get(i))[4], (actors.get(i))[12],
                            (actors.get(i))[13], blockData, r, (actors.get(i))[5],
                            this.blockMasks[(actors.get(i))[0]][(actors.get(i))[6] -
                            1])[0]) == 1 | checkBlocked(actors.get(i), actors,
                      (actors.get(i))[5], r));
                      r += 2) {
                    ;
                  }
                  moveActor(actors.get(i), 1, r, (actors.get(i))[5], (byte) 1,
                      this.cooldowns[(actors.get(i))[0]][(actors.get(i))[6] - 1]);
                }
              }

            }
          }
          break;
        case 12:
        case 13:
        case 14:
          if ((actors.get(i))[6] == 1 && (actors.get(i))[10] < 0) {
            int r = 0;
            // Rejection sampling over the area's cells; if canMoveTo accepts no cell this loop
            // never ends. Example: with width mapHeader[0][2]=5 and origin (2,3), r=7 gives tile
            // (2+7%5, 3+7/5) = (4,4).
            do {
              r = Resources.randomInt() % (this.cellTypes[0]).length;
            } while (!canMoveTo(
              new byte[] { (byte) (r % this.mapHeader[0][2] +
              this.mapHeader[0][0]),
              (byte) (r / this.mapHeader[0][2] + this.mapHeader[0][1] - 1) },
              blockData, actors));
            (actors.get(i))[1] =
                (byte) (r % this.mapHeader[0][2] + this.mapHeader[0][0]);
            (actors.get(i))[2] =
                (byte) (r / this.mapHeader[0][2] + this.mapHeader[0][1]);
            (actors.get(i))[10] = (byte) ((actors.get(i))[10] + 1);
          } else if ((actors.get(i))[6] == 6) {
            if ((actors.get(i))[10] < 0) {
              (actors.get(i))[11] = (byte) (12 + Resources.randomInt() % 8);
              (actors.get(i))[10] = 0;
            } else {
              byte[][] p = { { 0, -1 }, { 0, 1 }, { -1, 0 }, { 1, 0 } };
              int chosen = -1;
              int r = 0;
              byte b;
              // try random steps until one stays inside the area, giving up after 20
              do {
                b = (byte) (Resources.randomInt() % p.length);
                // The counter counts draws, so at most 20 random directions are tried; an actor
                // boxed in on all sides makes this return every frame it is reached.
                if (++r > 20) {
                  return;
                }
              } while ((actors.get(i))[1] + p[b][0] < this.mapHeader[0][0] ||
                       (actors.get(i))[2] + p[b][1] < this.mapHeader[0][1] + 1 ||
                       (actors.get(i))[1] + p[b][0] > this.mapHeader[0][0] +
                       this.mapHeader[0][2] - 1 || (actors.get(i))[2] + p[b][1] > this.mapHeader[0][1] +
                       this.mapHeader[0][3]);
              (actors.get(i))[1] = (byte) ((actors.get(i))[1] + p[b][0]);
              (actors.get(i))[2] = (byte) ((actors.get(i))[2] + p[b][1]);
            }
          }
          break;
      }
    }
  }

  /**
   * Always reports free, so only the terrain scan blocks movement.
   */
  private boolean checkBlocked(byte[] enemy, ActorList blockedMap, byte dir,
                                int distance) {
    return false;
  }

}
