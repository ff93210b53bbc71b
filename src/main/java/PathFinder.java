/**
 * Finds a shortest route on a grid of byte cells with A*. A cell is passable only when map[cell] &
 * blockMask is zero, and since init sets blockMask to -1, any nonzero cell blocks. init must run
 * before findPath, because it stores the grid and costs and allocates the per-cell tables of 30600
 * entries, which bound width * height. findPath fills the parent, score and open-list tables
 * through insertOpen and removeOpen, then walks the parent links from the goal into path.
 * getPathLength, getX and getY read that result by index.
 */
final class PathFinder {
   // dx, dy pairs: four straight moves followed by four diagonal moves
   private static int[] DIRECTIONS = new int[]{0, -1, 0, 1, -1, 0, 1, 0, -1, -1, 1, -1, -1, 1, 1, 1};
   private int straightCost;
   private byte[] map;
   /**
    * For each cell index (y * width + x), the cell it was last reached from.
    */
   private short[] parent;
   private int diagonalCost;
   /**
    * A cell counts as open only if it is openHead or has a link set here or in nextOpen.
    */
   private short[] previousOpen;
   /**
    * Extra cost added when a step's direction index differs from the current direction.
    */
   private int turnCost;
   private short[] nextOpen;
   /**
    * How many leading entries of DIRECTIONS are tried: 4 allows straight moves only and selects
    * the Manhattan heuristic, and any other value uses the diagonal heuristic.
    */
   private int directions;
   /**
    * Cost from the start along the best known route; -1 marks a closed cell, which keeps it from
    * being reopened.
    */
   private short[] gScore;
   private int width;
   private short[] hScore;
   private int height;
   /**
    * Route cells as y * width + x, with the goal at index 0 and the start at index pathLength.
    */
   private short[] path;
   private int blockMask;
   /**
    * Index of the last stored path cell, one less than the cell count, or -1 when no path was
    * found.
    */
   private int pathLength;
   /**
    * Lowest-scoring open cell, or -1 when the open list is empty.
    */
   private int openHead;
   private boolean initialized = false;

   public PathFinder() {
   }

   // Inserts a node into the open list, which is kept sorted by g + h.
   private void insertOpen(int node) {
      // nextOpen is the forward link and previousOpen the backward link. A node whose score
      // equals existing ones goes after them.
      if (this.openHead != -1) {
         int score = this.gScore[node] + this.hScore[node];

         // Splices the node in before the first cell with a higher score; if the walk reaches the
         // tail first, the node is appended there.
         for(int current = this.openHead; current != -1; current = this.nextOpen[current]) {
            if (score < this.gScore[current] + this.hScore[current]) {
               short previous;
               // Inserting before the head makes the node the new head.
               if (this.previousOpen[current] == -1) {
                  this.openHead = node;
               } else {
                  previous = this.previousOpen[current];
                  this.nextOpen[previous] = (short)node;
               }

               this.previousOpen[node] = this.previousOpen[current];
               this.nextOpen[node] = (short)current;
               this.previousOpen[current] = (short)node;
               return;
            }

            if (this.nextOpen[current] == -1) {
               this.nextOpen[current] = (short)node;
               this.previousOpen[node] = (short)current;
               return;
            }
         }

      } else {
         this.openHead = node;
      }
   }

   // Unlinks a node from the open list.
   private void removeOpen(int node) {
      // Removing a cell that is not in the list changes nothing, which is what happens for the
      // start cell on the first pass of findPath.
      if (this.nextOpen[node] != -1) {
         short next = this.nextOpen[node];
         this.previousOpen[next] = this.previousOpen[node];
      }

      if (this.openHead == node) {
         this.openHead = this.nextOpen[node];
      } else if (this.previousOpen[node] != -1) {
         short previous = this.previousOpen[node];
         this.nextOpen[previous] = this.nextOpen[node];
      }

      // Clearing both links lets the membership test in findPath treat the cell as no longer open.
      this.previousOpen[node] = -1;
      this.nextOpen[node] = -1;
   }

   final int getPathLength() {
      // Returns the cell count of the route: for a start next to the goal, pathLength is 1 and
      // this returns 2; with no path it returns 0.
      return this.pathLength + 1;
   }

   final int getX(int index) {
      // Column of the path entry at index, where index 0 is the goal.
      return this.path[index] % this.width;
   }

   // A* search from the start cell to the goal cell; the path is stored from goal back to start.
   final void findPath(int startX, int startY, int direction, int goalX, int goalY) {
      int mapWidth = this.width;
      int mapHeight = this.height;

      // The whole tables are cleared on every call, whatever the map size. A parent value of -1
      // ends the parent chain at the start cell.
      for(int i = 0; i < 30600; ++i) {
         this.parent[i] = -1;
         this.previousOpen[i] = -1;
         this.nextOpen[i] = -1;
         this.gScore[i] = 0;
         this.hScore[i] = 0;
         this.path[i] = 0;
      }

      this.openHead = -1;

      int node;
      // The start cell is expanded first with gScore 0, without being in the list; each later pass
      // takes the head, which has the lowest g + h. The loop ends with node set to -1 when the
      // list runs empty.
      for(node = startY * mapWidth + startX; node != -1; node = this.openHead) {
         this.removeOpen(node);
         int g = this.gScore[node];
         // -1 marks the node as closed
         this.gScore[node] = -1;
         this.hScore[node] = -1;
         int x = node % mapWidth;
         int y = node / mapWidth;
         if (x == goalX && y == goalY) {
            break;
         }

         for(int dir = 0; dir < this.directions; ++dir) {
            int nx = x + DIRECTIONS[dir << 1];
            int ny = y + DIRECTIONS[(dir << 1) + 1];
            // Skips targets that are off the grid or already closed.
            if (nx >= 0 && nx < mapWidth && ny >= 0 && ny < mapHeight && this.gScore[ny * mapWidth + nx] != -1) {
               int stepCost = this.straightCost;
               if (dir >= 4) {
                  stepCost = this.diagonalCost;
                  // a diagonal step may not cut past a blocked corner
                  if (dir == 4) {
                     if ((this.map[y * this.width + (x - 1)] & this.blockMask) != 0 || (this.map[(y - 1) * this.width + x] & this.blockMask) != 0) {
                        continue;
                     }
                  } else if (dir == 5) {
                     if ((this.map[y * this.width + (x + 1)] & this.blockMask) != 0 || (this.map[(y - 1) * this.width + x] & this.blockMask) != 0) {
                        continue;
                     }
                  } else if (dir == 6) {
                     if ((this.map[y * this.width + (x - 1)] & this.blockMask) != 0 || (this.map[(y + 1) * this.width + x] & this.blockMask) != 0) {
                        continue;
                     }
                  } else if (dir == 7 && ((this.map[y * this.width + (x + 1)] & this.blockMask) != 0 || (this.map[(y + 1) * this.width + x] & this.blockMask) != 0)) {
                     continue;
                  }
               }

               if ((this.map[ny * this.width + nx] & this.blockMask) == 0) {
                  // changing direction costs extra
                  int newG = g + stepCost + (direction == dir ? 0 : this.turnCost);
                  int dx = Math.abs(nx - goalX);
                  int dy = Math.abs(ny - goalY);
                  // With eight directions, dx 5, dy 2, straight 10 and diagonal 14, this gives 14
                  // * 2 + 10 * 3 = 58.
                  int h = this.directions == 4 ? this.straightCost * (dx + dy) : (dx > dy ? this.diagonalCost * dy + this.straightCost * (dx - dy) : this.diagonalCost * dx + this.straightCost * (dy - dx));
                  // A cell not yet open takes this node as its parent. An open cell is relinked
                  // only when the new cost is lower, and it is removed and reinserted so the list
                  // stays sorted.
                  if (this.previousOpen[ny * mapWidth + nx] == -1 && this.nextOpen[ny * mapWidth + nx] == -1 && this.openHead != ny * mapWidth + nx) {
                     this.parent[ny * mapWidth + nx] = (short)node;
                     this.gScore[ny * mapWidth + nx] = (short)newG;
                     this.hScore[ny * mapWidth + nx] = (short)h;
                     this.insertOpen(ny * mapWidth + nx);
                  } else if (this.gScore[ny * mapWidth + nx] > newG) {
                     this.parent[ny * mapWidth + nx] = (short)node;
                     this.gScore[ny * mapWidth + nx] = (short)newG;
                     this.removeOpen(ny * mapWidth + nx);
                     this.insertOpen(ny * mapWidth + nx);
                  }
               }
            }
         }

         // direction of the move that reaches the next node to expand
         direction = 0;
         int next = this.openHead;
         if (next != -1) {
            int from = this.parent[next];
            // Only values 0 to 3 are produced here: any column change gives 3 (right) or 2 (left),
            // even for a diagonal step; otherwise the result is 1 for down or 0 for up.
            if (next % mapWidth != from % mapWidth) {
               if (next % mapWidth > from % mapWidth) {
                  direction = 3;
               } else {
                  direction = 2;
               }
            } else if (next / mapWidth > from / mapWidth) {
               direction = 1;
            }
         }
      }

      // The open list emptied before the goal was reached.
      if (node == -1) {
         this.pathLength = -1;
      } else {
         this.pathLength = 0;

         // Follows parent links from the goal until the -1 at the start cell.
         for(int step = node; step != -1; step = this.parent[step]) {
            int stepX = step % mapWidth;
            int stepY = step / mapWidth;
            this.path[this.pathLength] = (short)(stepY * this.width + stepX);
            ++this.pathLength;
         }

         // Turns the count into the index of the last stored cell.
         --this.pathLength;
      }
   }

   /**
    * Must run before findPath; the tables allocated here are reused by every search.
    */
   public final void init(int width, int height, byte[] map, int straight, int diagonal, int turn, int directions) {
      this.width = width;
      this.height = height;
      this.map = map;
      this.blockMask = -1;
      this.straightCost = straight;
      this.diagonalCost = diagonal;
      this.turnCost = turn;
      this.directions = directions;
      this.parent = new short[30600];
      this.previousOpen = new short[30600];
      this.nextOpen = new short[30600];
      this.gScore = new short[30600];
      this.hScore = new short[30600];
      this.openHead = -1;
      this.path = new short[30600];
      this.pathLength = -1;
      this.initialized = true;
   }

   final int getY(int index) {
      // Row of the path entry at index, decoded with the grid width.
      return this.path[index] / this.width;
   }
}
