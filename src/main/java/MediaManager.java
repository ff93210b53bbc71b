/*
 * Runs three loosely linked jobs behind one class: static tile layers drawn through optional
 * off-screen ring buffers, a static sound channel driven by a queued command list, and
 * per-instance animation playback. Layer calls need initLayers first, which sets layersReady;
 * initLayer then loads a map and drawLayer paints it, redrawing only newly exposed tile rows and
 * columns into the buffer. Sound calls need initAll, which sets initialized; playSound and
 * stopChannel only enqueue commands, and nothing reaches the Player until processCommands drains
 * the queue. Instances keep a sequence index, frame and time accumulator that advance moves
 * forward and render draws.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

final class MediaManager implements Runnable
{
	/**
	 * Pending command count per channel, raised by queueCommand and lowered by dequeueCommand.
	 */
	static int[] queueSizes;
    
    // ===== Tile layers =====
    private static TileMap[] sprites;
    /**
     * One Player per channel, null when nothing is loaded; playChannel creates it and stopPlayer
     * closes and clears it.
     */
    private static Player[] players;
    /**
     * Raw sound bytes by sound index, 41 slots after initAll; loadSound fills a slot and
     * unloadSound empties it.
     */
    private static byte[][] soundData;
    /**
     * Twenty ints per layer: [0],[1] must both be 1 to draw; [2],[3] map size in tiles; [5],[6]
     * map size in pixels; [7],[8] buffer size; [9]..[12] last drawn start column, start row, end
     * column, end row; [13],[14] scroll; [15] flag bits; [16],[17] extra offsets; [18],[19] view
     * size.
     */
    static int[][] layerAttrs;
    /**
     * Off-screen buffer image per layer, used only when flag 4 is set.
     */
    private static PixelImage[][] layerImages;
    private static Graphics[][] layerGraphics;
    /**
     * Per layer, [0] holds two bytes per tile index and [1] one flag byte per tile; [1] may be
     * null.
     */
    private static byte[][][] layerTiles;
    /**
     * Up to six x, y, width, height rectangles per layer, written by storeRegion.
     */
    private static int[][][] layerRegions;
    /**
     * Set by initAll; every sound entry point returns early while it is false.
     */
    private static boolean initialized;
    
    // Sound channels and command queue
    private static int[] soundFormats;
    /**
     * Sound index loaded on each channel, -1 when none.
     */
    private static int[] currentSounds;
    /**
     * Priority of the sound on each channel; while it plays, playChannel turns away any request
     * whose priority value is higher than this.
     */
    private static int[] priorities;
    /**
     * Channel state as the code uses it: 0 no player, 1 prefetched or stopped, 2 started, 3 paused
     * by command 5.
     */
    private static int[] playStates;
    private static int[] volumes;
    private static int[] loopCounts;
    /**
     * Ring of 12 entries per channel, 5 ints each (type, then four parameters), so channel c
     * starts at c * 60.
     */
    private static int[] commandQueue;
    /**
     * Ring slot of the oldest pending entry per channel.
     */
    private static int[] queueHeads;
    /**
     * Scratch entry for processCommands: [0]..[4] copy one queued entry and [5] holds the queue
     * size seen before the removal.
     */
    private static int[] commandBuf;
    /**
     * [0],[1] view width and height (800 by 480) and [2],[5] tile width and height (40 each), set
     * in initLayers.
     */
    private static int[] layerSizes;
    
    private static int masterVolume;
    private static int soundCapacity;
    /**
     * Next free slot in layerRegions, shared by all layers and reset only by drawLayer.
     */
    private static int regionCount;
    /**
     * Multiplier on frame durations; start resets speed to it.
     */
    private static int defaultSpeed = 66;
    /**
     * Sizes every channel array; initAll uses this value and not its own argument.
     */
    private static final int channelCount = 1;
    private static boolean selecting = false;
    private static boolean layersReady = false;
    private static int layerCount = 5;
    private static int noLayer = -1;
    /**
     * drawLayer(-1) skips this index; at -1 no layer is skipped.
     */
    private static int skipLayer = -1;
    private static int zeroLayer = 0;
    private static final int attrsSize = 20;
    private static final int regionSlots = 6;
    /**
     * Percent scale for layers: drawLayer divides the view size by it, and drawTiles switches
     * effect 13 on with it whenever it is not 100.
     */
    static int layerScale = 100;

    // Fields
    private boolean ended;
    int transform;
    int frameIndex;
    /**
     * Time accumulated in the current frame, in the same units as currentDuration.
     */
    int frameAccum;
    /**
     * Layer to draw the sequence on, or -1 to keep the sequence's own layer.
     */
    int spriteLayer;
    private int speed;
    /**
     * Loops left after the current pass; a negative value loops forever, since advance only
     * decrements positive values.
     */
    private int repeatsLeft;
    /**
     * alpha and scale use -1 for unset.
     */
    private int alpha;
    private int scale;
    int originX;
    int originY;
    TileMap sequence;
    int seqIndex;

    /**
     * With flag 8, y counts from the bottom of the map: map height 1200, view 480 and y 100 give
     * 1200 - 480 - 100 = 620.
     */
    private static final int adjustOffset(int index, int offsetY)
	{
		if (hasFlag(index, 8))
		{
			return layerAttrs[index][6] - layerSizes[1] - offsetY;
		}
		else
		{
			return offsetY;
		}
	}

	/*
	Reads a tile entry, either as a 16-bit value or as a single byte
	*/
	private static int readTileValue(int layerIndex, int tileLayer, int tileIdx, boolean isTile)
	{
		if (isTile)
		{
			// Tile indices take two bytes per cell, masked to 0..65535; drawTiles treats 65535 as
			// an empty cell.
			return ScreenContext.readShort(layerTiles[layerIndex][tileLayer], tileIdx * 2) & 0xffff;
		}
		else
		{
			return layerTiles[layerIndex][tileLayer][tileIdx] & 0xff;
		}
	}

	/*
	Sets the scroll position of a layer
	*/
	static final void setScroll(int index, int x, int y)
	{
		// Stores x as given and y through adjustOffset, then clamps each axis whose flag (16 for
		// x, 32 for y) is set, so the view stays inside the map. Example: map 2000 wide, view 800,
		// x 1500 gives 1500 + 800 >= 2000, so x becomes 2000 - 800 - 1 = 1199.
		layerAttrs[index][13] = x;
		layerAttrs[index][14] = adjustOffset(index, y);
		
		if (hasFlag(index, 16))
		{
			if (layerAttrs[index][13] < 0)
			{
				layerAttrs[index][13] = 0;
			}
			else if (layerAttrs[index][13] + layerSizes[0] >= layerAttrs[index][5])
			{
				layerAttrs[index][13] = layerAttrs[index][5] - layerSizes[0] - 1;
			}
		}
		
		if (hasFlag(index, 32))
		{
			if (layerAttrs[index][14] < 0)
			{
				layerAttrs[index][14] = 0;
			}
			else if (layerAttrs[index][14] + layerSizes[1] >= layerAttrs[index][6])
			{
				layerAttrs[index][14] = layerAttrs[index][6] - layerSizes[1] - 1;
			}
		}
	}

	/**
	 * Allocates the per-layer arrays and fixes the 800 by 480 view and the 40 by 40 tiles; its
	 * arguments are not read. Must run before initLayer or drawLayer, which both check
	 * layersReady.
	 */
	static void initLayers(int unused1, int unused2, int unused3, int unused4)
	{
		layerSizes = new int[8];
		layerAttrs = new int[layerCount][attrsSize];
		layerImages = new PixelImage[layerCount][1];
		layerGraphics = new Graphics[layerCount][1];
		layerTiles = new byte[layerCount][2][];
		sprites = new TileMap[layerCount];
		layerSizes[2] = 40;
		layerSizes[4] = 0;
		layerSizes[5] = 40;
		layerSizes[7] = 0;
		layerRegions = new int[layerCount][regionSlots][4];
		
		layerSizes[0] = 800;
		layerSizes[1] = 480;
		layersReady = true;
	}

	/**
	 * Enqueues command type 3 with sound index, priority, volume 100 and loop count; a negative
	 * index queues nothing. In processCommands a loop count of 0 means loop forever.
	 */
	static void playSound(int channel, int soundIndex, int loopCount, int unused, int priority)
	{
		if (soundIndex >= 0)
		{
			forwardQueue(channel, 3, soundIndex, priority, 100, loopCount);
		}
	}

	/**
	 * Appends one 5-int entry, the type and four parameters, to the channel's ring of 12 slots.
	 */
	private static void queueCommand(int channel, int type, int param1, int param2, int param3, int param4)
	{
		// Nothing is recorded before initAll has built the queue arrays.
		if (!initialized)
		{
			return;
		}
		
		int head = queueHeads[channel];
		int size = queueSizes[channel];
		// The new entry goes after the pending ones: head 10 with 3 pending gives 13, wrapped to
		// slot 1.
		int tail = wrapIndex(head + size);
		
		// Drop earlier queued commands of the same type
		for (int i = 0; i < size; i++)
		{
			int entryIdx = wrapIndex(tail - i - 1);
			int baseIdx = channel * 12 * 5 + entryIdx * 5;
			
			// Blanks older pending entries of the same type to type 0, which processCommands
			// skips. For types 1 and 3 only entries whose priority (param2) is at least the new
			// one are blanked. Blanked entries still count in queueSizes until dequeued.
			if (commandQueue[baseIdx] == type && (type != 3 && type != 1 || commandQueue[baseIdx + 2] >= param2))
			{
				commandQueue[baseIdx] = 0;
			}
		}
		
		int baseIdx = channel * 12 * 5 + tail * 5;
		commandQueue[baseIdx] = type;
		commandQueue[baseIdx + 1] = param1;
		commandQueue[baseIdx + 2] = param2;
		commandQueue[baseIdx + 3] = param3;
		commandQueue[baseIdx + 4] = param4;
		queueSizes[channel]++;
	}

	/**
	 * Flag bits live in layerAttrs[index][15].
	 */
	private static void setFlag(int index, int flag, boolean enabled)
	{
		if (enabled)
		{
			layerAttrs[index][15] |= flag;
		}
		else
		{
			layerAttrs[index][15] &= ~flag;
		}
	}

	/**
	 * Enqueues command type 4, which processCommands turns into stop and release; force is not
	 * read.
	 */
	static final void stopChannel(int channel, boolean force)
	{
		forwardQueue(channel, 4, -1, -1, -1, -1);
	}

	/**
	 * Loads one layer. The first two shorts of header give the map width and height in tiles, and
	 * the pixel size is tiles times 40, so 50 by 12 tiles gives 2000 by 480 pixels. data holds the
	 * tile indices, palette the per-tile flag bytes, and map does the drawing.
	 */
	static void initLayer(int index,
	                     byte[] header,
	                     byte[] data,
	                     byte[] palette,
	                     TileMap map,
	                     boolean useTileMap,
	                     int unused1,
	                     int unused2,
	                     int unused3)
	{
		if (!layersReady)
		{
			return;
		}
		
		int mapIndex = index;
		int flags = 0;
		
		// Starts from a fresh attribute array while keeping any existing buffer image.
		resetLayer(index, flags == 1);
		layerAttrs[index][18] = 0;
		layerAttrs[index][19] = 0;
		layerAttrs[index][18] = layerSizes[0];
		layerAttrs[index][19] = layerSizes[1];
		layerTiles[index][0] = data;
		layerTiles[index][1] = palette;
		layerAttrs[index][2] = ScreenContext.readShort(header, 0);
		layerAttrs[index][3] = ScreenContext.readShort(header, 2);
		layerAttrs[index][5] = layerAttrs[index][2] * layerSizes[2];
		layerAttrs[index][6] = layerAttrs[index][3] * layerSizes[5];
		sprites[index] = map;
		
		if (-1 > -1)
		{
			int layerWidth = layerSizes[0];
			int layerHeight = layerSizes[1];
			if (mapIndex >= 0)
			{
				layerWidth = layerAttrs[index][18];
				layerHeight = layerAttrs[index][19];
			}
			
			layerAttrs[index][7] = layerWidth - layerWidth % layerSizes[2] + (1 + (layerWidth % layerSizes[2] != 0 ? 1 : 0)) * layerSizes[2];
			layerAttrs[index][8] = layerHeight - layerHeight % layerSizes[5] + (1 + (layerHeight % layerSizes[5] != 0 ? 1 : 0)) * layerSizes[5];
			
			if (-1 == index)
			{
				if (layerImages[index][0] == null || layerImages[index][0].image.getWidth() != layerAttrs[index][8] || layerImages[index][0].image.getHeight() != layerAttrs[index][7])
				{
					createLayerImage(index);
				}
				setFlag(index, 64, true);
			}
			else
			{
				layerImages[index][0] = layerImages[-1][0];
				layerGraphics[index][0] = layerGraphics[-1][0];
			}
			
			setFlag(index, 4, true);
			if (flags == 1 || hasFlag(index, 64))
			{
				setFlag(index, 128, true);
			}
		}
		
		// Marks the drawn range as unknown so the next buffered drawLayer redraws the whole
		// visible range.
		layerAttrs[index][9] = -1;
		layerAttrs[index][10] = -1;
		layerAttrs[index][11] = -1;
		layerAttrs[index][12] = -1;
		// Both must be 1 for drawLayer to draw this layer.
		layerAttrs[index][0] = 1;
		layerAttrs[index][1] = 1;
		layerAttrs[index][13] = 0;
		layerAttrs[index][14] = 0;
		layerAttrs[index][16] = 0;
		layerAttrs[index][17] = 0;
		// With flags fixed at 0 here, the layer ends up clamped on both axes (16 and 32), with no
		// wrapping (1, 2) and no bottom-up y (8).
		setFlag(index, 1, flags == 1);
		setFlag(index, 16, flags != 1);
		setFlag(index, 2, flags == 1);
		setFlag(index, 32, flags != 1);
		setFlag(index, 8, 16 == 32);
	}

	/**
	 * result[5] gets the size before removal, so 0 means nothing was copied, and callers loop
	 * until a call returns 0.
	 */
	private static void dequeueCommand(int channel, int[] result)
	{
		result[5] = queueSizes[channel];
		if (queueSizes[channel] <= 0)
		{
			return;
		}
		
		int baseIdx = channel * 12 * 5 + queueHeads[channel] * 5;
		System.arraycopy(commandQueue, baseIdx, result, 0, 5);
		queueHeads[channel] = wrapIndex(queueHeads[channel] + 1);
		queueSizes[channel]--;
	}

	/**
	 * Opens the named resource container and loads entry index from it, reading the format from
	 * ScreenContext.lastResourceType straight after. Null or empty data leaves the slot as it was.
	 */
	static void loadSound(String resourceName, int index, boolean preload, int mediaType)
	{
			if (!initialized || index < 0)
			{
				return;
			}
			
			ScreenContext.openResource(resourceName);
			byte[] newData = ScreenContext.loadResource(index);
			int format = ScreenContext.lastResourceType;
			if (!initialized)
			{
				return;
			}
			
			if (newData != null && newData.length > 0)
			{
				soundData[index] = newData;
				soundFormats[index] = format;
			}
	}

	/**
	 * idx -1 draws every layer except skipLayer by recursion. A buffered layer (flag 4) first
	 * brings its ring buffer up to date for newly exposed tiles and then copies the view out of
	 * it. An unbuffered layer draws its tiles straight to g.
	 */
	static void drawLayer(Graphics g, int x, int y, int idx)
	{
		int renderWidth = 0;
		if (!layersReady)
		{
			return;
		}
		
		if (idx == -1)
		{
			for (int i = 0; i < layerCount; i++)
			{
				if (i != skipLayer)
				{
					drawLayer(g, x, y, i);
				}
			}
		}
		else
		{
			// Draw size is [18]/[19] times 100/layerScale; 800 at layerScale 200 gives 400.
			// layerScale must not be 0.
			renderWidth = layerAttrs[idx][18] * 100 / layerScale;
			int drawHeight = layerAttrs[idx][19] * 100 / layerScale;
			
			// A zero view size, for example from a zero [18], falls back to the full 800 by 480
			// and is written back.
			if (renderWidth == 0)
			{
				layerAttrs[idx][18] = layerSizes[0];
				renderWidth = layerAttrs[idx][18];
			}
			
			if (drawHeight == 0)
			{
				layerAttrs[idx][19] = layerSizes[1];
				drawHeight = layerAttrs[idx][19];
			}
			
			int[] layer = layerAttrs[idx];
			
			if (layer[0] != 1 || layer[1] != 1)
			{
				return;
			}
			
			// Scroll plus the extra offsets [16],[17] gives the map pixel at the view's top-left
			// corner.
			int localX = layer[13] + layer[16];
			int localY = layer[14] + layer[17];
			
			if (hasFlag(idx, 4))
			{
				int clipX = 0;
				int clipY = 0;
				int clipW = 0;
				int clipH = 0;
				boolean hasClip = g != null;
				if (hasClip)
				{
					// The current clip is saved so setClip can undo each drawTile's narrowing.
					clipX = ScreenContext.clipX(g, true);
					clipY = ScreenContext.clipY(g, true);
					clipW = ScreenContext.clipWidth(g, true);
					clipH = ScreenContext.clipHeight(g, true);
				}
				
				// Flag 128 restarts region recording for this frame.
				if (hasFlag(idx, 128))
				{
					regionCount = 0;
				}
				
				// Negative positions move back one tile before dividing, because Java division
				// rounds toward zero: -10 alone gives column 0, but -50 / 40 gives -1.
				int adjustedX = localX < 0 ? localX - layerSizes[2] : localX;
				int adjustedY = localY < 0 ? localY - layerSizes[5] : localY;
				int startCol = adjustedX / layerSizes[2];
				int startRow = adjustedY / layerSizes[5];
				// The visible range covers the whole buffer in tiles; a buffer 840 wide gives 21
				// columns, startCol through startCol + 20.
				int endCol = startCol + layer[7] / layerSizes[2] - 1;
				int endRow = startRow + layer[8] / layerSizes[5] - 1;
				
				int updateStartRow = 0;
				int updateEndRow = 0;
				// Finds which rows are new compared with the last drawn rows [10]..[12]. Nothing
				// is redrawn if they are unchanged. Scrolling down redraws only the rows past the
				// old end, and scrolling up only the rows before the old start. With no overlap
				// every row is redrawn. Example: old 3..15, new 5..17 gives rows 16..17.
				if (layer[10] == startRow && layer[12] == endRow)
				{
					updateStartRow = 0;
					updateEndRow = 0;
				}
				else if (layer[10] < startRow || layer[12] < endRow)
				{
					if (layer[12] < startRow)
					{
						updateStartRow = startRow;
						updateEndRow = endRow;
					}
					else
					{
						updateStartRow = layer[12] + 1;
						updateEndRow = endRow;
					}
				}
				else if (layer[10] > endRow)
				{
					updateStartRow = startRow;
					updateEndRow = endRow;
				}
				else
				{
					updateStartRow = startRow;
					updateEndRow = layer[10] - 1;
				}
				
				// New columns get the same treatment. They are drawn only over rows that the row
				// pass below will not also redraw, so no tile is drawn twice.
				if (layer[9] != startCol || layer[11] != endCol)
				{
					int updateStartCol;
					int updateEndCol;
					if (layer[9] < startCol || layer[11] < endCol)
					{
						if (layer[11] < startCol)
						{
							updateStartCol = startCol;
							updateEndCol = endCol;
						}
						else
						{
							updateStartCol = layer[11] + 1;
							updateEndCol = endCol;
						}
					}
					else if (layer[9] > endCol)
					{
						updateStartCol = startCol;
						updateEndCol = endCol;
					}
					else
					{
						updateStartCol = startCol;
						updateEndCol = layer[9] - 1;
					}
					
					int rowCount = endRow - startRow;
					int firstRow = startRow;
					if (layer[10] != startRow || layer[12] != endRow)
					{
						// Scrolling up puts the new rows at the top, so the column strip begins
						// below them: old rows 5..17 and new 3..15 give row update 3..4, and the
						// strip starts at row 5 with count 15 - 3 - 2 = 10, that is rows 5..15.
						if (layer[10] >= startRow && layer[12] >= endRow)
						{
							rowCount -= updateEndRow - updateStartRow + 1;
							firstRow += updateEndRow - updateStartRow + 1;
						}
						else
						{
							rowCount -= updateEndRow - updateStartRow + 1;
						}
					}
					
					if (rowCount >= 0)
					{
						// drawTiles counts are inclusive, drawing count + 1 tiles, so it gets last
						// minus first.
						drawTiles(layerGraphics[idx][0], idx, updateStartCol, firstRow, updateEndCol - updateStartCol, rowCount, 0, 0);
					}
					
					layer[9] = startCol;
					layer[11] = endCol;
				}
				
				if (layer[10] != startRow || layer[12] != endRow)
				{
					// New rows are drawn across the full column range, and the drawn range is
					// recorded.
					drawTiles(layerGraphics[idx][0], idx, startCol, updateStartRow, endCol - startCol, updateEndRow - updateStartRow, 0, 0);
					layer[10] = startRow;
					layer[12] = endRow;
				}
				
				if (g != null)
				{
					// 273 is flags 256, 16 and 1. With none of them set, a view past the map edge
					// shifts the screen position instead of the source: localX -30 moves x right
					// by 30 and starts at 0. With any of them set, localX is lifted into the
					// buffer by whole buffer widths.
					if (!hasFlag(idx, 273))
					{
						if (localX < 0)
						{
							x -= localX;
							localX = 0;
						}
						else if (localX > layer[5] - renderWidth)
						{
							x -= localX - (layer[5] - renderWidth);
							localX = layer[5] - renderWidth;
						}
					}
					else
					{
						while (localX < 0)
						{
							localX += layer[7];
						}
					}
					
					if (!hasFlag(idx, 290))
					{
						if (localY < 0)
						{
							y -= localY;
							localY = 0;
						}
						else if (localY > layer[6] - drawHeight)
						{
							y -= localY - (layer[6] - drawHeight);
							localY = layer[6] - drawHeight;
						}
					}
					else
					{
						while (localY < 0)
						{
							localY += layer[8];
						}
					}
					
					// Positions inside the ring buffer. An end at or below the start means the
					// view crosses the buffer edge and is split. Example: buffer 840, modX 600,
					// width 400 gives endModX 160, so a 240-wide piece is drawn at x from 600 and
					// a 160-wide piece at x + 240 from 0.
					int modX = localX % layer[7];
					int modY = localY % layer[8];
					int endModX = (localX + renderWidth) % layer[7];
					int endModY = (localY + drawHeight) % layer[8];
					
					// Each drawTile narrows the clip, so the saved clip is restored before every
					// piece and once more at the end.
					ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
					if (endModX > modX)
					{
						if (endModY > modY)
						{
							drawTile(g, idx, modX, modY, renderWidth, drawHeight, x, y, clipX, clipY, clipW, clipH);
						}
						else
						{
							drawTile(g, idx, modX, modY, renderWidth, drawHeight - endModY, x, y, clipX, clipY, clipW, clipH);
							ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
							drawTile(g, idx, modX, 0, renderWidth, endModY, x, drawHeight - endModY + y, clipX, clipY, clipW, clipH);
						}
					}
					else if (endModY > modY)
					{
						drawTile(g, idx, modX, modY, renderWidth - endModX, drawHeight, x, y, clipX, clipY, clipW, clipH);
						ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
						drawTile(g, idx, 0, modY, endModX, drawHeight, renderWidth - endModX + x, y, clipX, clipY, clipW, clipH);
					}
					else
					{
						drawTile(g, idx, modX, modY, renderWidth - endModX, drawHeight - endModY, x, y, clipX, clipY, clipW, clipH);
						ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
						drawTile(g, idx, modX, 0, renderWidth - endModX, endModY, x, drawHeight - endModY + y, clipX, clipY, clipW, clipH);
						ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
						drawTile(g, idx, 0, modY, endModX, drawHeight - endModY, renderWidth - endModX + x, y, clipX, clipY, clipW, clipH);
						ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
						drawTile(g, idx, 0, 0, endModX, endModY, renderWidth - endModX + x, drawHeight - endModY + y, clipX, clipY, clipW, clipH);
					}
					
					ScreenContext.setClip(g, clipX, clipY, clipW, clipH, true);
				}
			}
			else if (g != null)
			{
				// Unbuffered path: tile counts round up, so a width of 810 gives 21 columns.
				// Because drawTiles counts are inclusive, one more column and row than this are
				// drawn. The screen origin aligns the first tile's left edge with the scroll
				// position.
				int adjustedX = localX < 0 ? localX - layerSizes[2] : localX;
				int adjustedY = localY < 0 ? localY - layerSizes[5] : localY;
				int startCol = adjustedX / layerSizes[2];
				int startRow = adjustedY / layerSizes[5];
				int cols = renderWidth / layerSizes[2];
				if (cols * layerSizes[2] < renderWidth)
				{
					cols++;
				}
				int rows = drawHeight / layerSizes[5];
				if (rows * layerSizes[5] < drawHeight)
				{
					rows++;
				}
				
				drawTiles(g, idx, startCol, startRow, cols, rows, startCol * layerSizes[2] - localX + x, startRow * layerSizes[5] - localY + y);
			}
		}
	}

	/**
	 * Draws tiles startCol..startCol+colCount by startRow..startRow+rowCount, both ends inclusive.
	 * When buffered, targets are folded into the ring buffer and wrap back to 0 at its edges.
	 * Wrapped axes fold the start into the map. Other axes are trimmed to the map unless flag 16
	 * (x) or 32 (y) is set.
	 */
	private static void drawTiles(Graphics g, int layerIndex, int startCol, int startRow, int colCount, int rowCount, int screenX, int screenY)
	{
		boolean buffered = hasFlag(layerIndex, 4);
		boolean wrapX = hasFlag(layerIndex, 1);
		boolean wrapY = hasFlag(layerIndex, 2);
		
		int tilesX = layerAttrs[layerIndex][2];
		int tilesY = layerAttrs[layerIndex][3];
		int tileWidth = layerSizes[2];
		int tileHeight = layerSizes[5];
		int totalTiles = tilesX * tilesY;
		
		if (buffered)
		{
			// TileMap.referenceWidth and referenceHeight hold the buffer size while drawing, and
			// every exit path sets them back to the screen size.
			TileMap.referenceWidth = layerAttrs[layerIndex][7];
			TileMap.referenceHeight = layerAttrs[layerIndex][8];
		}
		
		// Handle wrapping adjustments
		if (buffered)
		{
			// Example: startCol 25 with 40-pixel tiles and an 840 buffer gives 1000 % 840 = 160
			// added to screenX.
			screenX = (startCol * layerSizes[2] % layerAttrs[layerIndex][7]) + screenX;
			screenY = (startRow * layerSizes[5] % layerAttrs[layerIndex][8]) + screenY;
			
			if (screenX < 0)
			{
				screenX += layerAttrs[layerIndex][7];
			}
			
			if (screenY < 0)
			{
				screenY += layerAttrs[layerIndex][8];
			}
		}
		
		// Horizontal wrap check
		if (wrapX)
		{
			while (startCol < 0)
			{
				startCol += tilesX;
			}
			
			while (startCol >= tilesX)
			{
				startCol -= tilesX;
			}
		}
		else if (!hasFlag(layerIndex, 16))
		{
			if (startCol < 0)
			{
				screenX -= tileWidth * startCol;
				colCount += startCol;
				startCol = 0;
				if (buffered && screenX >= layerAttrs[layerIndex][7])
				{
					screenX = 0;
				}
			}
			
			// Trims the range to the last map column: 50 columns, start 45 and count 10 give count
			// 4, that is 45..49.
			if (startCol + colCount >= tilesX)
			{
				colCount = tilesX - startCol - 1;
			}
			
			if (colCount < 0)
			{
				TileMap.referenceWidth = ScreenContext.screenWidth;
				TileMap.referenceHeight = ScreenContext.screenHeight;
				return;
			}
		}
		
		// Vertical wrap check
		if (wrapY)
		{
			while (startRow < 0)
			{
				startRow += tilesY;
			}
			
			while (startRow >= tilesY)
			{
				startRow -= tilesY;
			}
		}
		else if (!hasFlag(layerIndex, 32))
		{
			if (startRow < 0)
			{
				screenY -= tileHeight * startRow;
				rowCount += startRow;
				startRow = 0;
				if (buffered && screenY >= layerAttrs[layerIndex][8])
				{
					screenY = 0;
				}
			}
			
			if (startRow + rowCount >= tilesY)
			{
				rowCount = tilesY - startRow - 1;
			}
			
			if (rowCount < 0)
			{
				TileMap.referenceWidth = ScreenContext.screenWidth;
				TileMap.referenceHeight = ScreenContext.screenHeight;
				return;
			}
		}
		
		// Drawing
		int currentX = screenX;
		int currentY = screenY;
		
		while (rowCount-- >= 0)
		{
			currentX = screenX;
			int currentCol = startCol;
			int remainingCols = colCount;
			
			while (remainingCols-- >= 0)
			{
				// Tiles are stored row by row, so column plus row times map width.
				int tileIndex = currentCol + startRow * tilesX;
				if (tileIndex < totalTiles)
				{
					int tileValue = readTileValue(layerIndex, 0, tileIndex, true);
					// Empty cells (65535) are skipped, but the position still advances.
					if (tileValue != 65535)
					{
						int tileCol = tileIndex % tilesX;
						int tileRow = tileIndex / tilesX;
						int tileFlags = (layerTiles[layerIndex][1] == null) ? 0 : readTileValue(layerIndex, 1, tileIndex, false);
						
						// Scale effect 13 is switched on around each tile and off again after it.
						if (layerScale != 100)
						{
							ScreenContext.enableEffect(13, false);
							ScreenContext.effectParams[13][1] = layerScale;
							ScreenContext.setEffectsEnabled(true);
						}
						
						// TileMap without frames takes the flags and tile size directly. Otherwise
						// the anchor moves by the transform bits: bit 1 adds the tile width, bit 2
						// adds the tile height, and bit 4 moves x by the tile height, backward if
						// bit 1 is set and forward if not.
						if (sprites[layerIndex].frameCount() == 0)
						{
							sprites[layerIndex].drawTile(g, tileValue, currentX, currentY, tileFlags, layerSizes[2], layerSizes[5]);
						}
						else
						{
							// Shift the anchor according to the tile's transform bits
							int tx = currentX;
							int ty = currentY;
							
							if ((tileFlags & 0x1) != 0)
							{
								tx += tileWidth;
							}
							
							if ((tileFlags & 0x2) != 0)
							{
								ty += tileHeight;
							}
							
							if ((tileFlags & 0x4) != 0)
							{
								if ((tileFlags & 0x1) != 0)
								{
									tx -= tileHeight;
								}
								else
								{
									tx += tileHeight;
								}
							}
							
							sprites[layerIndex].drawFrame(g, tileValue, tx, ty, tileFlags);
						}
						
						if (layerScale != 100)
						{
							ScreenContext.setEffectsEnabled(false);
							ScreenContext.disableEffect(13, false);
						}
					}
				}
				
				currentX += tileWidth;
				currentCol++;
				// At the right map edge the row ends unless the layer wraps horizontally.
				if (currentCol >= tilesX)
				{
					if (!wrapX)
					{
						break;
					}
					currentCol = 0;
				}
				
				// Drawing continues at the left edge of the ring buffer.
				if (buffered && currentX >= layerAttrs[layerIndex][7])
				{
					currentX = 0;
				}
			}
			
			currentY += tileHeight;
			startRow++;
			if (startRow >= tilesY)
			{
				if (!wrapY)
				{
					break;
				}
				startRow = 0;
			}
			
			if (buffered && currentY >= layerAttrs[layerIndex][8])
			{
				currentY = 0;
			}
		}
		
		// Record the regions touched in the buffer, split where drawing wrapped around
		if (hasFlag(layerIndex, 128))
		{
			int tilesRenderedX;
			if (currentX > screenX)
			{
				tilesRenderedX = currentX;
				currentX = 0;
			}
			else
			{
				tilesRenderedX = layerAttrs[layerIndex][7];
			}
			
			int tilesRenderedY;
			if (currentY > screenY)
			{
				tilesRenderedY = currentY;
				currentY = 0;
			}
			else
			{
				tilesRenderedY = layerAttrs[layerIndex][8];
			}
			
			for (int c = 0; c < 4; c++)
			{
				if (c == 1 || c == 3)
				{
					if (currentX == 0)
					{
						continue;
					}
				}
				
				if (c == 2 || c == 3)
				{
					if (currentY == 0)
					{
						continue;
					}
				}
				
				int regionX = (c == 0 || c == 2) ? screenX : 0;
				int regionY = (c == 0 || c == 1) ? screenY : 0;
				int regionW = (c == 0 || c == 2) ? tilesRenderedX - screenX : currentX;
				int regionH = (c == 0 || c == 1) ? tilesRenderedY - screenY : currentY;
				
				// Passes x, y, width and height. layerRegions holds 6 slots per layer, and only
				// drawLayer resets regionCount, when bit 128 is set.
				storeRegion(layerIndex, regionX, regionY, regionW, regionH);
			}
		}
		
		TileMap.referenceWidth = ScreenContext.screenWidth;
		TileMap.referenceHeight = ScreenContext.screenHeight;
	}

	/**
	 * Does nothing when the piece lies entirely outside the saved clip. Otherwise it clips to the
	 * piece and draws the whole buffer image, offset by sx and sy, so that only the requested part
	 * lands inside the clip.
	 */
	private static void drawTile(Graphics g, int layerIndex, int sx, int sy, int w, int h, int dx, int dy, int clipX, int clipY, int clipW, int clipH)
	{
		if (dx <= clipX + clipW && 
			dy <= clipY + clipH && 
			dx + w >= clipX && 
			dy + h >= clipY)
		{
			ScreenContext.clipRect(g, dx, dy, w, h, true);
			ScreenContext.drawImage(g, layerImages[layerIndex][0], 
				sy - dy + TileMap.referenceHeight - layerAttrs[layerIndex][8], 
				dx - sx, 
				Graphics.TOP | Graphics.LEFT, 
				false);
		}
	}

	/**
	 * False before initAll, past the last slot, or for an unloaded slot.
	 */
	static boolean hasSound(int soundIndex)
	{
		return soundData != null && soundIndex < soundData.length && soundData[soundIndex] != null;
	}

	private static boolean hasFlag(int index, int flag)
	{
		return (layerAttrs[index][15] & flag) != 0;
	}

	/**
	 * Frame duration times speed: a duration of 2 at speed 66 gives 132. Returns 0 when no
	 * sequence is set.
	 */
	private int currentDuration()
	{
		return (seqIndex >= 0) ? sequence.animDuration(seqIndex, frameIndex) * speed : 0;
	}

	static int currentSound(int channel)
	{
		if (!initialized)
			return -1;
			
		return (currentSounds != null) ? currentSounds[channel] : -1;
	}

	/**
	 * Builds the channel arrays for channelCount channels with empty queues and no sounds, plus 41
	 * sound slots. Call it before any sound or queue method.
	 */
	static void initAll(int channels)
	{
		players = new Player[channelCount];
		currentSounds = new int[channelCount];
		priorities = new int[channelCount];
		playStates = new int[channelCount];
		volumes = new int[channelCount];
		loopCounts = new int[channelCount];
		commandQueue = new int[channelCount * 12 * 5];
		queueHeads = new int[channelCount];
		queueSizes = new int[channelCount];
		commandBuf = new int[6];
		
		for (int i = 0; i < channelCount; i++)
		{
			currentSounds[i] = -1;
			queueHeads[i] = 0;
			queueSizes[i] = 0;
		}
		
		soundCapacity = 41;
		soundData = new byte[soundCapacity][];
		soundFormats = new int[soundCapacity];
		masterVolume = 100;
		initialized = true;
	}

	/**
	 * Leaves the channel unchanged if it is playing and the new priority value is higher, or if
	 * the same sound is already loaded. Otherwise it closes the old player and builds a new one
	 * from the stored bytes and the content type of the stored format. It then realizes and
	 * prefetches it and sets state 1. Starting is left to command 3; command 1 only prefetches.
	 */
	private static void playChannel(int channel, int soundIndex, int priority) throws IOException, MediaException
	{
		if (playStates[channel] == 2 && priorities[channel] < priority)
		{
			return;
		}
		
		if (currentSounds[channel] == soundIndex && playStates[channel] != 0)
		{
			return;
		}
		
		stopPlayer(channel);
		
		if (players[channel] == null)
		{
			if (soundData[soundIndex] == null)
			{
				return;
			}
			players[channel] = Manager.createPlayer(new ByteArrayInputStream(soundData[soundIndex]), ScreenContext.getContentType(soundFormats[soundIndex]));
		}
		
		if (players[channel] != null)
		{
			players[channel].realize();
			players[channel].prefetch();
			playStates[channel] = 1;
			currentSounds[channel] = soundIndex;
		}
	}

	/**
	 * Writes at the shared regionCount, so the caller must keep it below 6.
	 */
	private static final void storeRegion(int layerIndex, int x, int y, int width, int height)
	{
		int[] region = layerRegions[layerIndex][regionCount];
		region[0] = x;
		region[1] = y;
		region[2] = width;
		region[3] = height;
		regionCount++;
	}

	private static void forwardQueue(int channel, int commandType, int param1, int param2, int param3, int param4)
	{
		queueCommand(channel, commandType, param1, param2, param3, param4);
	}

	/**
	 * The new attribute array has [0] at 0 and no flags, so the layer is not drawn until initLayer
	 * sets it up again.
	 */
	private static void resetLayer(int index, boolean refreshImage)
	{
		if (layersReady)
		{
			layerAttrs[index] = new int[attrsSize];
			if (refreshImage)
			{
				layerImages[index] = new PixelImage[1];
				layerGraphics[index] = new Graphics[1];
			}
			layerTiles[index] = new byte[2][];
			sprites[index] = null;
		}
	}

	protected static boolean isPlaying(int channel)
	{
		if (!initialized)
			return false;
			
		// Channels beyond channelCount or without a player report false; otherwise this is true
		// only in Player.STARTED.
		return channel >= channelCount || players[channel] == null ? false : players[channel].getState() == Player.STARTED;
	}

	/**
	 * Gives the y that was passed to setScroll for layer 2, undoing adjustOffset: with flag 8,
	 * height 1200, view 480 and stored 620 it returns 100.
	 */
	static final int getLayerY(int unused)
	{
		return hasFlag(2, 8) ? layerAttrs[2][6] - layerSizes[1] - layerAttrs[2][14] : layerAttrs[2][14];
	}

	/**
	 * Drains every pending command on each channel in FIFO order. Before that, a channel marked
	 * started whose player has stopped on its own drops back to state 1, so its old priority no
	 * longer blocks new sounds. Each command runs in its own try, so one failure does not stop
	 * later commands. Type 0 (blanked) does nothing.
	 */
	static void processCommands()
	{
		if (!initialized)
			return;
			
		for (int ch = 0; ch < channelCount; ch++)
		{
			dequeueCommand(ch, commandBuf);
			
			if (commandBuf[5] > 0)
			{
				if (playStates[ch] == 2)
				{
					boolean playing = false;
					try
					{
						playing = isPlaying(ch);
					}
					catch (Exception e)
					{
					}
					if (!playing)
					{
						playStates[ch] = 1;
					}
				}
				
				while (commandBuf[5] > 0)
				{
					try
					{
						switch (commandBuf[0])
						{
							case 1:
								playChannel(ch, commandBuf[1], commandBuf[2]);
								break;
							case 2:
								stopPlayer(ch);
								break;
							case 3:
							{
								int soundIndex = commandBuf[1];
								int priority = commandBuf[2];
								int loops = commandBuf[4];
								int volume = commandBuf[3];
								
								if (!ScreenContext.soundMuted)
								{
									playChannel(ch, soundIndex, priority);
									if (!ScreenContext.soundMuted && playStates[ch] == 1 && players[ch] != null)
									{
										// Under MMAPI a loop count of -1 loops without end, so a
										// loop count of 0 here means forever.
										if (loops == 0)
										{
											players[ch].setLoopCount(-1);
										}
										else
										{
											players[ch].setLoopCount(loops);
										}
										
										players[ch].start();
										playStates[ch] = 2;
										volumes[ch] = volume;
										loopCounts[ch] = loops;
										priorities[ch] = priority;
										currentSounds[ch] = soundIndex;
									}
								}
								break;
							}
							case 4:
								if (players[ch] != null)
								{
									players[ch].stop();
									playStates[ch] = 1;
									stopPlayer(ch);
								}
								break;
							case 5:
								if (playStates[ch] == 2 && players[ch] != null)
								{
									players[ch].stop();
									playStates[ch] = 3;
								}
								break;
							case 6:
								if (playStates[ch] == 3 && players[ch] != null)
								{
									players[ch].start();
									playStates[ch] = 2;
								}
						}
					}
					catch (Exception e)
					{
					}
					dequeueCommand(ch, commandBuf);
				}
			}
		}
	}

	static void unloadSound(int index)
	{
		if (!initialized || index < 0)
		{
			return;
		}
		
		// Drops the bytes and requests collection; a Player already built from them is left as it
		// is.
		soundData[index] = null;
		System.gc();
	}

	/**
	 * Folds an index into 0..11, the ring size per channel. queueCommand's tail - i - 1 can be
	 * negative: -1 becomes 11, and 13 becomes 1.
	 */
	private static final int wrapIndex(int idx)
	{
		while (idx >= 12)
		{
			idx -= 12;
		}
		
		while (idx < 0)
		{
			idx += 12;
		}
		
		return idx;
	}

	/**
	 * Queues a stop on every channel, then drains the queue at once so the stops take effect now.
	 */
	static void stopAll()
	{
		try
		{
			for (int ch = 0; ch < channelCount; ch++)
			{
				stopChannel(ch, true);
			}
			
			processCommands();
		}
		catch (Exception e)
		{
		}
	}

	static void updateVolumes(int unused)
	{
		if (!initialized)
			return;
			
		masterVolume = 100;
		
		try
		{
			for (int ch = 0; ch < channelCount; ch++)
			{
				int vol = volumes[ch];
				if (initialized)
				{
					Player player = players[ch];
				}
			}
		}
		catch (Exception e)
		{
		}
	}

	static void clearLayer(int index)
	{
		// Also drops the buffer image; the layer stays hidden until initLayer runs again.
		resetLayer(index, true);
	}

	/**
	 * Stops, deallocates and closes the player in that order, then clears the channel to state 0
	 * with no sound, even when there was no player.
	 */
	private static void stopPlayer(int channel) throws MediaException
	{
		if (!initialized)
		{
			return;
		}
		
		if (players[channel] != null)
		{
			players[channel].stop();
			players[channel].deallocate();
			players[channel].close();
			players[channel] = null;
		}
		
		playStates[channel] = 0;
		currentSounds[channel] = -1;
	}

	private static void createLayerImage(int index)
	{
		try
		{
			// The image is created from [8] and [7] in that order; on an exception the previous
			// image and graphics stay.
			layerImages[index][0] = PixelImage.create(layerAttrs[index][8], layerAttrs[index][7]);
			layerGraphics[index][0] = layerImages[index][0].image.getGraphics();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Number of frames in the current sequence, or -1 without one.
	 */
	final int getTotal()
	{
		return frameCount(true);
	}

	final int seek(int frame)
	{
		if (seqIndex < 0)
		{
			return -1;
		}
		// Wraps the frame: a 4-frame sequence seeked to 6 lands on 2, with the accumulator
		// cleared.
		frameIndex = frame % frameCount(true);
		frameAccum = 0;
		return frameIndex;
	}

	/**
	 * total true gives the frame count; false gives the sum of raw frame durations, without speed.
	 */
	final int frameCount(boolean total)
	{
		if (seqIndex < 0)
		{
			return -1;
		}
		
		if (total)
		{
			return sequence.animLength(seqIndex);
		}
		
		int sum = 0;
		for (int i = 0; i < sequence.animLength(seqIndex); i++)
		{
			sum += sequence.animDuration(seqIndex, i);
		}
		return sum;
	}

	/**
	 * Leaves the instance idle: no sequence, ended, scale and alpha unset.
	 */
	final void reset()
	{
		originX = 0;
		originY = 0;
		seqIndex = -1;
		frameIndex = 0;
		sequence = null;
		transform = 0;
		frameAccum = 0;
		repeatsLeft = 1;
		spriteLayer = -1;
		ended = true;
		scale = -1;
		alpha = -1;
	}

	/**
	 * Takes whole frame durations out of frameAccum before adding delta, so time passed now counts
	 * on the next call. Example: accumulator 150 with 66 per frame steps two frames and leaves 18.
	 * At the last frame, repeatsLeft 0 ends playback, a positive value is decremented and playback
	 * restarts at frame 0, and a negative value restarts forever.
	 */
	final void advance(int delta)
	{
		if (ended || seqIndex < 0)
		{
			return;
		}
		
		int dur = currentDuration();
		if (dur == 0)
		{
			return;
		}
		
		while (frameAccum >= dur)
		{
			frameAccum -= dur;
			
			if (frameIndex < sequence.animLength(seqIndex) - 1)
			{
				frameIndex++;
			}
			else
			{
				if (repeatsLeft == 0)
				{
					ended = true;
					break;
				}
				
				if (repeatsLeft > 0)
				{
					repeatsLeft--;
				}
				frameIndex = 0;
			}
			
			dur = currentDuration();
			if (dur == 0)
			{
				break;
			}
		}
		
		frameAccum += delta;
	}

	final void start(int seq, int repeatCount)
	{
		// Restarts only when ended or when given another sequence, so calling again with the
		// running sequence does not reset it. repeatCount 1 plays once; 0 gives repeatsLeft -1 and
		// loops forever.
		if (ended || seq != seqIndex)
		{
			seqIndex = seq;
			speed = defaultSpeed;
			seek(0);
			repeatsLeft = repeatCount - 1;
			ended = false;
		}
	}

	final boolean isDone()
	{
		// No sequence counts as done; endless looping is never done.
		return (seqIndex < 0) ? true : (repeatsLeft < 0) ? false : ended;
	}

	final void render()
	{
		if (seqIndex < 0 || ended)
		{
			return;
		}
		
		boolean applied = false;
		
		// Scale uses effect 13, carrying alpha along if set, unless mask bit 0x2000 is already
		// set. Alpha alone uses effect 12 unless bit 0x1000 is set.
		if (scale != -1 && scale != 100 && (ScreenContext.effectMask & 0x2000) == 0)
		{
			applied = true;
			ScreenContext.enableEffect(13, false);
			ScreenContext.setEffectAmount(scale);
			
			if (alpha != -1)
			{
				ScreenContext.effectParams[13][2] = alpha;
			}
		}
		else if (alpha != -1 && (ScreenContext.effectMask & 0x1000) == 0)
		{
			applied = true;
			ScreenContext.enableEffect(12, false);
			ScreenContext.effectParams[12][1] = alpha;
		}
		
		if (spriteLayer != -1)
		{
			// The layer is swapped only for this draw and restored afterward.
			int oldLayer = sequence.getLayer();
			sequence.setLayer(spriteLayer);
			sequence.drawAnimFrame(ScreenContext.screenGraphics, seqIndex, frameIndex, originX, originY, transform);
			sequence.setLayer(oldLayer);
		}
		else
		{
			sequence.drawAnimFrame(ScreenContext.screenGraphics, seqIndex, frameIndex, originX, originY, transform);
		}
		
		// Mask bits are cleared only when this call switched an effect on.
		if (applied)
		{
			ScreenContext.effectMask &= ~0xff7e0;
		}
	}

	@Override
	public final void run()
	{
	}

	MediaManager(TileMap tileMap, int x, int y)
	{
		reset();
		originX = x;
		originY = y;
		sequence = tileMap;
		
		if (sequence != null)
		{
			// With seq -1 this leaves seqIndex at -1, so nothing plays until start is called with
			// a real sequence.
			start(-1, -1);
		}
		else
		{
			seqIndex = -1;
		}
	}

	MediaManager()
	{
		reset();
	}
}
