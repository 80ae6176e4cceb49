package game.level;

import app.data.GameConstants;
import app.data.MathUtil;
import javax.microedition.lcdui.Image;

public class GameScreen implements GameConstants {
   Image[] images;
   byte[][] layerDims;
   byte[][] layerObjects;
   byte[][] layerCells;
   short[][] viewports;
   Image[] _spriteImages;
   byte[][][] animFrames;
   ActorList _effectList;
   byte[] player;
   byte[][][] tileMap;
   Image[][] imageSets;
   ActorList actorList;
   int[] stateValues;

   // checks the cell above the position, and also the position's own cell when it has a sub-tile offset
   private boolean isOnLayer1Type5(int[] pos) {
      // Sub-tile offset pos[2] nonzero means the position straddles two rows, so the cell below is
      // also tested.
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.layerCells[1][localIndex(above, this.layerDims[1])] >= 0 && this.layerObjects[1][this.layerCells[1][localIndex(above, this.layerDims[1])] * 4] == 5) {
         return true;
      } else if (pos[2] != 0
         && this.layerCells[1][localIndex(new int[]{above[0], above[1] + 1}, this.layerDims[1])] >= 0
         && this.layerObjects[1][this.layerCells[1][localIndex(new int[]{above[0], above[1] + 1}, this.layerDims[1])] * 4] == 5) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isOnSpeedUpTile(int[] pos) {
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.layerCells[0][this.indexFromCoords(above, this.layerDims[0])] >= 0 && this.layerObjects[0][this.layerCells[0][this.indexFromCoords(above, this.layerDims[0])] * 4] == 1) {
         return true;
      } else if (pos[2] != 0
         && this.layerCells[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.layerDims[0])] >= 0
         && this.layerObjects[0][this.layerCells[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.layerDims[0])] * 4] == 1) {
         return true;
      } else {
         return false;
      }
   }

   private boolean isOnSlowDownTile(int[] pos) {
      int[] above = new int[]{pos[0], pos[1] - 1};
      if (this.layerCells[0][this.indexFromCoords(above, this.layerDims[0])] >= 0 && this.layerObjects[0][this.layerCells[0][this.indexFromCoords(above, this.layerDims[0])] * 4] == 2) {
         return true;
      } else if (pos[2] != 0
         && this.layerCells[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.layerDims[0])] >= 0
         && this.layerObjects[0][this.layerCells[0][this.indexFromCoords(new int[]{above[0], above[1] + 1}, this.layerDims[0])] * 4] == 2) {
         return true;
      } else {
         return false;
      }
   }

   private boolean pushTouchingActor(byte[] actor, ActorList others) {
      if (actor[5] == 1 && actor[20] == 1) {
         int index = 0;

         while (true) {
            if (index < others.size()) {
               byte[] other = others.get(index);
               if (other[5] < 0 || other[5] >= 3) {
                  ++index;
                  continue;
               }

               // Only actors in state 1 with actor[20] == 1 push; the target must overlap them and
               // be able to move in the actor's facing.
               if (intersects(
                  actor[0] * 16 + actor[2] - 8,
                  actor[1] * 16 + actor[3] - 16,
                  16,
                  16,
                  other[1] * 16 + other[3] - 8,
                  other[2] * 16 + other[4] - 16,
                  16,
                  16
               )
                  && !(scanEdge(actor[4], other[1], other[2], other[3], other[4], 16, 16, this.tileMap, 0, actor[4], new byte[]{0, 0, 0, 0, 0})[0] == 1 | isBlockedByActor(other, this.actorList, actor[4], 0))) {
                  int dx = actor[0] * 16 + actor[2] - (other[1] * 16 + other[3]);
                  int dy = actor[1] * 16 + actor[3] - (other[2] * 16 + other[4]);
                  // Pushes only when the target lies fully on the far side in the facing direction
                  // and within 16 pixels across it.
                  if (((actor[4] == 0 && MathUtil.absInt(dx) < 16 && dy >= 16 ? 1 : 0)
                        | (actor[4] == 1 && MathUtil.absInt(dx) < 16 && dy <= -16 ? 1 : 0)
                        | (actor[4] == 2 && MathUtil.absInt(dy) < 16 && dx >= 16 ? 1 : 0)
                        | (actor[4] == 3 && MathUtil.absInt(dy) < 16 && dx <= -16 ? 1 : 0))
                     != 0) {
                     // The target takes the pushing direction and state 3; actor[8] is cleared
                     // only when other[21] is 0.
                     other[7] = actor[4];
                     other[5] = 3;
                     if (other[21] == 0) {
                        other[8] = 0;
                     }
                     return true;
                  }
               }

               ++index;
               continue;
            }

            return false;
         }
      }

      return false;
   }

   private boolean collidesWithOtherActor(byte[] actor, ActorList others, byte direction, int distance) {
      // Box of the other actor with bottom-centre anchor, moved distance pixels in direction
      // before testing.
      int[] pos = new int[]{actor[1] * 16 + actor[3] - 8, actor[2] * 16 + actor[4] - 16};
      byte[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
      if (direction >= 0 && distance != 0) {
         pos[0] += steps[direction][0] * distance;
         pos[1] += steps[direction][1] * distance;
      }

      for(int index = 0; index < others.size(); ++index) {
         byte[] other = others.get(index);
         // Skips the actor itself and any actor whose state is outside 0..4.
         if (actor != other
            && other[5] >= 0
            && other[5] < 5
            && overlapsInDirection(other[1] * 16 + other[3] - 8, other[2] * 16 + other[4] - 16, 16, 16, pos[0], pos[1], 16, 16, actor[7])) {
            return true;
         }
      }

      return false;
   }

   private boolean isPlayerOutOfView() {
      // Viewport 0 is 240 x 200; the sprite box uses the current animation frame size and lifts by
      // (player[6] - 4) * 8.
      if (intersects(
         this.viewports[0][0],
         this.viewports[0][1],
         240,
         200,
         this.player[0] * 16
            + this.player[2]
            - (this._spriteImages[this.animFrames[this.player[4]][this.player[5]][0]].getWidth() >> 1),
         this.player[1] * 16
            + this.player[3]
            - this._spriteImages[this.animFrames[this.player[4]][this.player[5]][0]].getHeight()
            + (this.player[6] - 4) * 8,
         this._spriteImages[this.animFrames[this.player[4]][this.player[5]][0]].getWidth(),
         this._spriteImages[this.animFrames[this.player[4]][this.player[5]][0]].getHeight()
      )) {
         return false;
      } else {
         return true;
      }
   }

   private void moveActor(byte[] actor, byte[][][] map, int[] input) {
      if (actor[5] == 1) {
         byte oldDirection = actor[4];
         // Facing matches the wanted direction: if blocked, try to slide sideways toward the open
         // corner tile.
         if (actor[4] == actor[7]) {
            int[] blocked = scanEdge(actor[7], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, actor[4], new byte[]{0, actor[19], 1, 0, 1});
            if (blocked[0] == 1 && blocked.length > 1) {
               int sideStep = -1;
               if (((actor[4] == 0 ? 1 : 0) | (actor[4] == 1 ? 1 : 0)) != 0) {
                  int centerX = actor[0] * 16 + actor[2];
                  // With one open corner it steps toward it; with two it steps only when outside
                  // both, so an actor between them stays put.
                  if (blocked.length == 2) {
                     if (centerX < blocked[1]) {
                        sideStep = 2;
                     } else if (centerX > blocked[1]) {
                        sideStep = 3;
                     }
                  } else if (blocked.length == 3) {
                     if (centerX < blocked[1]) {
                        sideStep = 2;
                     } else if (centerX > blocked[2]) {
                        sideStep = 3;
                     }
                  }
               } else if (((actor[4] == 2 ? 1 : 0) | (actor[4] == 3 ? 1 : 0)) != 0) {
                  int centerY = actor[1] * 16 + actor[3];
                  if (blocked.length == 2) {
                     if (centerY < blocked[1]) {
                        sideStep = 0;
                     } else if (centerY > blocked[1]) {
                        sideStep = 1;
                     }
                  } else if (blocked.length == 3) {
                     if (centerY < blocked[1]) {
                        sideStep = 0;
                     } else if (centerY > blocked[2]) {
                        sideStep = 1;
                     }
                  }
               }

               if (sideStep != -1) {
                  int[] sideBlocked = scanEdge(sideStep, actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, sideStep, new byte[]{0, actor[19], 1, 0, 1});
                  // The turn is taken only if the sideways path is open; actor[6] is reset on any
                  // turn.
                  if (sideBlocked[0] == 0) {
                     actor[4] = (byte)sideStep;
                     actor[6] = 0;
                  }
               }
            }
         } else {
            // Facing differs from the wanted direction: turn when the wanted way is open, or when
            // the current way is blocked anyway.
            int[] wantedBlocked = scanEdge(actor[7], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, actor[7], new byte[]{0, actor[19], 1, 0, 1});
            if (wantedBlocked[0] == 0) {
               actor[4] = actor[7];
               actor[6] = 0;
            } else {
               int[] currentBlocked = scanEdge(actor[4], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, actor[4], new byte[]{0, actor[19], 1, 0, 1});
               if (currentBlocked[0] == 1) {
                  actor[4] = actor[7];
                  actor[6] = 0;
               }
            }
         }

         // A turn uses the whole update; movement resumes next call.
         if (oldDirection != actor[4]) {
            return;
         }
      }

      int maxStep = 0;
      if (actor[5] == 1) {
         byte[] step = this.computeStep(actor, input);
         int[] ahead = scanEdge(actor[4], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, actor[4], new byte[]{0, actor[19], 1, 0, 1});
         if (ahead[0] == 0) {
            byte distance = 0;

            while(true) {
               // Probes one pixel at a time until the step is used up, the way ahead closes, or
               // the wanted way opens so the actor can turn there.
               if (distance > step[0]) {
                  this.stepPosition(actor, 0, distance, actor[4], step[0]);
                  break;
               }

               int[] forward = scanEdge(actor[4], actor[0], actor[1], actor[2], actor[3], 16, 16, map, distance, actor[4], new byte[]{0, actor[19], 1, 0, 1});
               int[] wanted = scanEdge(actor[7], actor[0], actor[1], actor[2], actor[3], 16, 16, map, distance, actor[4], new byte[]{0, actor[19], 1, 0, 1});
               if (((forward[0] == 1 ? 1 : 0) | (actor[4] == actor[7] || wanted[0] != 0 ? 0 : 1)) != 0) {
                  this.stepPosition(actor, 0, distance, actor[4], step[0]);
                  break;
               }

               ++distance;
            }
         }

         if (step[1] > 0) {
            int[] pushed = scanEdge(input[1], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, input[1], new byte[]{0, actor[19], 1, 0, 1});
            if (pushed[0] == 0) {
               byte distance = 0;

               while(true) {
                  // Side push moves up to step[1] pixels, stopping at the first blocked pixel.
                  if (distance > step[1] || scanEdge(input[1], actor[0], actor[1], actor[2], actor[3], 16, 16, map, distance, input[1], new byte[]{0, actor[19], 1, 0, 1})[0] == 1) {
                     this.stepPosition(actor, 0, distance, input[1], step[1]);
                     break;
                  }

                  ++distance;
               }

               // After a side push the update ends.
               return;
            }
         }
      } else {
         if (actor[5] == 0) {
            // Only state 0 actors with input[0] == 0 are pushed, by at most 2 pixels.
            if (input != null && input[0] == 0) {
               maxStep = 2;
               int[] pushed = scanEdge(input[1], actor[0], actor[1], actor[2], actor[3], 16, 16, map, 0, input[1], new byte[]{0, actor[19], 1, 0, 1});
               if (pushed[0] == 0) {
                  byte distance = 0;

                  while(distance <= maxStep && scanEdge(input[1], actor[0], actor[1], actor[2], actor[3], 16, 16, map, distance, input[1], new byte[]{0, actor[19], 1, 0, 1})[0] != 1) {
                     ++distance;
                  }

                  this.stepPosition(actor, 0, distance, input[1], (byte)maxStep);
               }
            }
         }
      }
   }

   private int[] scanEdge(int direction, byte tileX, byte tileY, byte subX, byte subY, int width, int height, byte[][][] map, int distance, int moveDirection, byte[] ignoredKinds) {
      byte[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
      // Any direction outside 0..3 counts as blocked.
      if (direction >= 0 && direction <= 3) {
         int[] edge = new int[]{
            tileX * 16 + subX - (width >> 1) + steps[moveDirection][0] * distance, tileY * 16 + subY - height + steps[moveDirection][1] * distance
         };
         if (((direction == 0 ? 1 : 0) | (direction == 1 ? 1 : 0)) != 0) {
            // An odd coordinate is never blocked; tile masks use 2-pixel cells, so only even
            // positions are tested.
            if (edge[1] % 2 == 1) {
               return new int[]{0};
            } else {
               int[] spans = findOpenSpans(direction, edge, width, height, map, ignoredKinds);
               return spans;
            }
         } else if (edge[0] % 2 == 1) {
            return new int[]{0};
         } else {
            int[] spans = findOpenSpans(direction, edge, width, height, map, ignoredKinds);
            return spans;
         }
      } else {
         return new int[]{1};
      }
   }

   private int[] findOpenSpans(int direction, int[] edge, int width, int height, byte[][][] map, byte[] ignoredKinds) {
      if (((direction == 0 ? 1 : 0) | (direction == 1 ? 1 : 0)) != 0) {
         int offset;
         // Walks every pixel of the leading edge; if none hits a blocking tile the way is open and
         // only {0} is returned.
         for(offset = 0; offset < width && tileCodeAt(edge[0] + offset, edge[1], map, direction, width, height, ignoredKinds) < 0; ++offset) {
         }

         if (offset == width) {
            return new int[]{0};
         } else if (edge[1] % 16 != 0) {
            return new int[]{1};
         } else {
            // Counts first so the result array can be sized exactly: {1} plus up to two corner
            // centres, for kinds 0 and 1 only.
            int count = 0;
            int code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            code = tileCodeAt(edge[0] + width, edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            // Layout of the result: [0] is 1 for blocked, then the centre of the near corner tile,
            // then the far one, each only if present.
            int[] result = new int[1 + count];
            result[0] = 1;
            count = 0;
            code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               // Each entry is the centre of the blocking tile in pixels: tile column times 16
               // plus 8, e.g. edge x 37 gives (2 << 4) + 8 = 40.
               result[1 + count] = (edge[0] / 16 << 4) + 8;
               ++count;
            }

            code = tileCodeAt(edge[0] + width, edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = ((edge[0] + width) / 16 << 4) + 8;
               ++count;
            }

            return result;
         }
      } else {
         int offset;
         for(offset = 0; offset < height && tileCodeAt(edge[0], edge[1] + offset, map, direction, width, height, ignoredKinds) < 0; ++offset) {
         }

         if (offset == height) {
            return new int[]{0};
         } else if (edge[0] % 16 != 0) {
            // Same rule as the vertical case but along the y axis, for left and right moves.
            return new int[]{1};
         } else {
            int count = 0;
            int code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            code = tileCodeAt(edge[0], edge[1] + height, map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               ++count;
            }

            int[] result = new int[1 + count];
            result[0] = 1;
            count = 0;
            code = tileCodeAt(edge[0], edge[1], map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               // Row centre in pixels, e.g. edge y 50 gives (3 << 4) + 8 = 56.
               result[1 + count] = (edge[1] / 16 << 4) + 8;
               ++count;
            }

            code = tileCodeAt(edge[0], edge[1] + height, map, direction, width, height, ignoredKinds);
            if (code >= 0 && code <= 1) {
               result[1 + count] = ((edge[1] + height) / 16 << 4) + 8;
               ++count;
            }

            return result;
         }
      }
   }

   private int tileCodeAt(int x, int y, byte[][][] map, int direction, int width, int height, byte[] ignoredKinds) {
      // Moves the probe one pixel outside the box on the side faced, so the tile just past the
      // edge is read.
      if (direction == 0) {
         --y;
      } else if (direction == 1) {
         y += height;
      } else if (direction == 2) {
         --x;
      } else if (direction == 3) {
         x += width;
      }

      int col = x / 16;
      int row = y / 16;
      // Each tile holds 8 x 8 masked cells of 2 pixels; x 13 gives cell 6 and y 5 gives mask row
      // 2.
      int bitIndex = x % 16 / 2;
      int maskRow = y % 16 / 2;
      // kinds 3 and 4 block only where the bit for this 2-pixel cell is set in their row mask
      if (map[row][col][0] >= 0
         && ((map[row][col][0] != 3 && map[row][col][0] != 4 ? 1 : 0)
               | (testBit(map[row][col][1 + maskRow], bitIndex) != 0 && ((map[row][col][0] == 3 ? 1 : 0) | (map[row][col][0] == 4 ? 1 : 0)) != 0 ? 1 : 0))
            != 0
         && ignoredKinds[map[row][col][0]] == 0) {
         return map[row][col][0];
      } else {
         return -1;
      }
   }

   private int testBit(byte value, int bit) {
      int mask = 1 << bit;
      return value & mask;
   }

   private void stepPosition(byte[] actor, int base, byte distance, int direction, byte maxDistance) {
      byte[][] steps = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};
      // Positions are stored as tile plus sub-tile offset; this turns them into absolute pixels
      // before stepping.
      int x = actor[base] * 16 + actor[base + 2];
      int y = actor[base + 1] * 16 + actor[base + 3];
      // distance is capped at maxDistance, so a probe that went one past the limit moves exactly
      // the limit.
      if (distance > maxDistance) {
         distance = maxDistance;
      }

      if (direction >= 0 && distance > 0) {
         x += steps[direction][0] * distance;
         y += steps[direction][1] * distance;
      }

      // Splits back into tile and offset; e.g. x 35 gives tile 2, offset 3. Negative x is not
      // normalised here.
      actor[base] = (byte)(x / 16);
      actor[base + 1] = (byte)(y / 16);
      actor[base + 2] = (byte)(x % 16);
      actor[base + 3] = (byte)(y % 16);
   }

   private byte[] computeStep(byte[] actor, int[] input) {
      byte bonus = this.tileSpeedBonus(actor, this.layerDims, this.layerObjects, this.layerCells);
      if (input != null && input[0] == 0) {
         if (((actor[4] == 0 ? 1 : 0) | (actor[4] == 1 ? 1 : 0)) != 0 && ((input[1] == 0 ? 1 : 0) | (input[1] == 1 ? 1 : 0)) != 0
            || ((actor[4] == 2 ? 1 : 0) | (actor[4] == 3 ? 1 : 0)) != 0 && ((input[1] == 2 ? 1 : 0) | (input[1] == 3 ? 1 : 0)) != 0) {
            // Moving on the same axis: twice the base speed when input agrees with the facing,
            // half when it opposes. Base 4 + actor[14] * 2, e.g. 6 gives 12 or 3.
            return actor[4] == input[1]
               ? new byte[]{(byte)((4 + actor[14] * 2 << 1) + bonus), 0}
               : new byte[]{(byte)((4 + actor[14] * 2 >> 1) + bonus), 0};
         } else {
            // Input on the other axis keeps base speed and adds a side push of 2 pixels.
            return new byte[]{(byte)(4 + actor[14] * 2 + bonus), (byte)2};
         }
      } else {
         return new byte[]{(byte)(4 + actor[14] * 2 + bonus), (byte)0};
      }
   }

   private byte tileSpeedBonus(byte[] actor, byte[][] dims, byte[][] objects, byte[][] cells) {
      if (this.isOnSpeedUpTile(new int[]{actor[0], actor[1], actor[3]})) {
         // The bonus is a quarter of the base speed, e.g. base 8 gives plus or minus 2.
         return (byte)(4 + actor[14] * 2 >> 2);
      } else {
         return this.isOnSlowDownTile(new int[]{actor[0], actor[1], actor[3]}) ? (byte)(-(4 + actor[14] * 2 >> 2)) : 0;
      }
   }

   // each viewport row: 0-1 position, 2-3 negated position, 4-7 visible tile range,
   // 8-9 previous negated position, 10-13 range of tiles to redraw
   private void updateViewports(byte[][] layerInfo, byte mode, int viewWidth, int viewHeight, short centerX, short centerY, short extra) {
      for(int layer = 0; layer < this.viewports.length; ++layer) {
         // The old negated position is saved first so the change since the last call can be found.
         this.viewports[layer][8] = this.viewports[layer][2];
         this.viewports[layer][9] = this.viewports[layer][3];
         short[] previousRange = new short[]{this.viewports[layer][4], this.viewports[layer][5], this.viewports[layer][6], this.viewports[layer][7]};
         if (mode == 0) {
            // Mode 0 centres on the given point, clamped to the layer: not below 0, and not past
            // tiles times tile size minus view size.
            this.viewports[layer][0] = (short)(centerX - (viewWidth >> 1) >= 0 ? centerX - (viewWidth >> 1) : 0);
            this.viewports[layer][1] = (short)(centerY - (viewHeight >> 1) >= 0 ? centerY - (viewHeight >> 1) : 0);
            this.viewports[layer][0] = (short)(this.viewports[layer][0] + viewWidth <= layerInfo[layer][6] * layerInfo[layer][4] ? this.viewports[layer][0] : layerInfo[layer][6] * layerInfo[layer][4] - viewWidth);
            this.viewports[layer][1] = (short)(this.viewports[layer][1] + viewHeight <= layerInfo[layer][7] * layerInfo[layer][5] ? this.viewports[layer][1] : layerInfo[layer][7] * layerInfo[layer][5] - viewHeight);
         }

         this.viewports[layer][2] = (short)(-this.viewports[layer][0]);
         this.viewports[layer][3] = (short)(-this.viewports[layer][1]);
         this.viewports[layer][4] = (short)(this.viewports[layer][0] / layerInfo[layer][4] < layerInfo[layer][0] ? layerInfo[layer][0] : this.viewports[layer][0] / layerInfo[layer][4]);
         this.viewports[layer][5] = (short)(this.viewports[layer][1] / layerInfo[layer][5] < layerInfo[layer][1] ? layerInfo[layer][1] : this.viewports[layer][1] / layerInfo[layer][5]);
         // Last visible tile: the partial first tile, whole tiles, and any partial tail, capped at
         // the layer's start plus extent.
         this.viewports[layer][6] = (short)(
            this.viewports[layer][0] / layerInfo[layer][4]
               + ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : 1)
               + (viewWidth - ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : layerInfo[layer][4] - this.viewports[layer][0] % layerInfo[layer][4])) / layerInfo[layer][4]
               + (((viewWidth - ((this.viewports[layer][0] % layerInfo[layer][4] == 0) ? 0 : layerInfo[layer][4] - this.viewports[layer][0] % layerInfo[layer][4])) % layerInfo[layer][4]) == 0 ? 0 : 1)
         );
         this.viewports[layer][6] = (this.viewports[layer][6] > layerInfo[layer][0] + layerInfo[layer][2]) ? (short)(layerInfo[layer][0] + layerInfo[layer][2]) : this.viewports[layer][6];
         this.viewports[layer][7] = (short)(
            this.viewports[layer][1] / layerInfo[layer][5]
               + ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : 1)
               + (viewHeight - ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : layerInfo[layer][5] - this.viewports[layer][1] % layerInfo[layer][5])) / layerInfo[layer][5]
               + (((viewHeight - ((this.viewports[layer][1] % layerInfo[layer][5] == 0) ? 0 : layerInfo[layer][5] - this.viewports[layer][1] % layerInfo[layer][5])) % layerInfo[layer][5]) == 0 ? 0 : 1)
         );
         this.viewports[layer][7] = (this.viewports[layer][7] > layerInfo[layer][1] + layerInfo[layer][3]) ? (short)(layerInfo[layer][1] + layerInfo[layer][3]) : this.viewports[layer][7];
         // Redraw everything when the range is unset (all -1) or the view moved on both axes at
         // once.
         if ((
               (this.viewports[layer][10] == -1 && this.viewports[layer][11] == -1 && this.viewports[layer][12] == -1 && this.viewports[layer][13] == -1 ? 1 : 0)
                  | (this.viewports[layer][2] != this.viewports[layer][8] && this.viewports[layer][3] != this.viewports[layer][9] ? 1 : 0)
            )
            != 0) {
            this.viewports[layer][10] = this.viewports[layer][4];
            this.viewports[layer][11] = this.viewports[layer][5];
            this.viewports[layer][12] = this.viewports[layer][6];
            this.viewports[layer][13] = this.viewports[layer][7];
         } else if (((this.viewports[layer][2] != this.viewports[layer][8] ? 1 : 0) | (this.viewports[layer][3] != this.viewports[layer][9] ? 1 : 0)) != 0) {
            if (this.viewports[layer][2] != this.viewports[layer][8]) {
               if (this.viewports[layer][2] > this.viewports[layer][8]) {
                  this.viewports[layer][10] = this.viewports[layer][4];
                  // Moving right or down redraws only the newly exposed strip, bounded by the
                  // visible range.
                  this.viewports[layer][12] = (short)MathUtil.min(-this.viewports[layer][8] % 16 == 0 ? -this.viewports[layer][8] / 16 : -this.viewports[layer][8] / 16 + 1, this.viewports[layer][6]);
               } else {
                  this.viewports[layer][10] = (short)MathUtil.max((-this.viewports[layer][8] + viewWidth) / 16, this.viewports[layer][4]);
                  this.viewports[layer][12] = this.viewports[layer][6];
               }

               this.viewports[layer][11] = this.viewports[layer][5];
               this.viewports[layer][13] = this.viewports[layer][7];
            } else if (this.viewports[layer][3] != this.viewports[layer][9]) {
               if (this.viewports[layer][3] > this.viewports[layer][9]) {
                  this.viewports[layer][11] = this.viewports[layer][5];
                  this.viewports[layer][13] = (short)MathUtil.min(-this.viewports[layer][9] % 16 == 0 ? -this.viewports[layer][9] / 16 : -this.viewports[layer][9] / 16 + 1, this.viewports[layer][7]);
               } else {
                  this.viewports[layer][11] = (short)MathUtil.max((-this.viewports[layer][9] + viewHeight) / 16, this.viewports[layer][5]);
                  this.viewports[layer][13] = this.viewports[layer][7];
               }

               this.viewports[layer][10] = this.viewports[layer][4];
               this.viewports[layer][12] = this.viewports[layer][6];
            }
         } else {
            // Nothing moved: a zero range means no redraw.
            this.viewports[layer][13] = 0;
            this.viewports[layer][12] = 0;
            this.viewports[layer][11] = 0;
            this.viewports[layer][10] = 0;
         }
      }
   }
}
