import javax.microedition.lcdui.Graphics;

public final class TileMap
{

    private static int savedTextLayer;
    private static char charBuffer[];
    static int pixelBuffer[];
    private static TileMap bankOwners[][];
    private static boolean outlineMode;
    private static int pixelBufferAlt[];
    private static int bankCells[][];
    static int textWidth;
    private static boolean colorChangesSuppressed;
    static int textHeight;
    private static int bankCursor[];
    private static int bankSize[];
    private static int boundsLeft;
    private static int boundsTop;
    private static int boundsRight;
    private static short textLineBuffer[];
    private static int boundsBottom;
    static int referenceWidth = 800;
    static int referenceHeight = 480;
    private static int userDefaultX = 0;
    private static int spriteTransforms[] = {
        0, 2, 1, 3, 5, 7, 4, 6
    };
    private static int flipHorizontal[] = {
        1, 0, 3, 2, 6, 7, 4, 5
    };
    private static int flipVertical[] = {
        2, 3, 0, 1, 5, 4, 7, 6
    };
    private static int flipTranspose[] = {
        4, 5, 6, 7, 3, 2, 1, 0
    };
    static int scratchRect[] = new int[4];
    private static boolean needsGc = true;
    static boolean enableDebug = false;
    static char hiddenChar = '|';
    static boolean skipDraw = false;
    private static boolean pendingReset = false;
    private static int cachedKeyV = -1;
    private static int cachedKeyW = -1;
    private static final boolean loaded;
    private static int tileIndexCache[];
    private static int textStart;
    private static int textEnd;
    private static int textLimit;
    private static int pendingI;
    private static int pendingJ;
    private static int measuring;
    private int spaceWidth;
    private int baselineOffset;
    private byte paletteFrameCount;
    int layerCount;
    private short packingMode;
    private byte tileOriginXBytes[];
    private short tileOriginX[];
    private byte remapOffsetBytes[][];
    private int cachedKeys[][];
    PixelImage cellImages[][];
    private short remapGroups[][];
    private int pixelData[][][];
    private short glyphBucketCount;
    private byte tileOriginYBytes[];
    private short tileOriginY[];
    private byte layerData[][];
    private int cellKeys[][];
    private PixelImage overlayCells[][];
    private short remapOffsets[][];
    private int cellPixels[][][];
    private byte frameSizes[];
    private short tileWidths[];
    private PixelImage cellCache[][];
    private short glyphBuckets[][];
    private byte frameBoundsBytes[];
    private int tileDataOffsets[];
    private short tileHeights[];
    private boolean hasAlpha;
    private byte spareBytes[];
    private int paletteSizes[];
    private short shapeParams[];
    int lineHeight;
    private boolean hasTransparency;
    private byte hitBoxBytes[];
    private int indexMasks[];
    private short shapeParamIndex[];
    int lineSpacing;
    private byte auxBytes[];
    private int bitShifts[];
    private short frameStarts[];
    private int tileCount;
    private byte elementTileBytes[];
    private short frameBounds[];
    private int activeRemap;
    private byte elementFlags[];
    private short auxShorts[];
    private int formatFlags;
    private byte elementLayers[];
    private short hitBoxes[];
    private int formatFlags2;
    private byte animLengths[];
    private short hitBoxStarts[];
    private int currentLayer;
    private byte extraBytes[];
    private int shapeColors[];
    private short elementTiles[];
    private int renderMode;
    private byte animFrameBytes[];
    private short elementX[];
    private byte animDurations[];
    private short elementY[];
    private byte animOffsetXBytes[];
    private short animStarts[];
    private byte animOffsetYBytes[];
    private short animFrames[];
    private byte animFlags[];
    private short animOffsetX[];
    private byte tileData[];
    private short animOffsetY[];
    private byte sourceData[];
    private byte tileKinds[];
    private byte tilePalettes[];
    private int drawDepth = 0;
    private int pendingRedraws = 0;
    private int defaultSequence = -1;
    private int activeBank = -1;
    private int lastBankY = -1;
    private int lastBankZ = -1;
    private boolean sessionFlagA = false;
    private boolean unusedFlagK = false;
    private int savedCounter = 0;
    private boolean underlineOn = false;
    private boolean boldOn = false;
    private byte sharedPixelsInit[] = null;
    private int textScale = -1;
    private boolean compactStorage = false;
    private boolean discardPackedData = true;

    static
    {
        loaded = true;
        tileIndexCache = null;
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        pendingI = -1;
        pendingJ = -1;
        measuring = 0;
    }

    // Reads one colour table per layer; the format selects the colour encoding.
    private int decodeLayer(int pos, byte buf[], int format, int colorCount, int palette)
    {
        for (int layer = 0; layer < layerCount; layer++)
        {
            pixelData[palette][layer] = new int[colorCount];
            int dst[] = pixelData[palette][layer];
            if (format == -30584)
            {
                for (int i = 0; i < colorCount; i++)
                {
                    int v = buf[pos++] & 0xff;
                    v += (buf[pos++] & 0xff) << 8;
                    v += (buf[pos++] & 0xff) << 16;
                    v += (buf[pos++] & 0xff) << 24;
                    if ((v & 0xff000000) != 0xff000000)
                    {
                        hasAlpha = true;
                        if ((v & 0xff000000) != 0)
                        {
                            hasTransparency = true;
                        }
                    }
                    dst[i] = v;
                }

            }
            else
            if (format == 17476)
            {
                for (int i = 0; i < colorCount; i++)
                {
                    short c = (short)(buf[pos++] & 0xff);
                    c += (short)((buf[pos++] & 0xff) << 8);
                    if ((c & 0xf000) != 61440)
                    {
                        hasAlpha = true;
                        if ((c & 0xf000) != 0)
                        {
                            hasTransparency = true;
                        }
                    }
                    int acc = c & 0xf000;
                    dst[i] = (c & 0xf000) << 16 | acc << 12 | (c & 0xf00) << 12 | (c & 0xf00) << 8 | (c & 0xf0) << 8 | (c & 0xf0) << 4 | (c & 0xf) << 4 | c & 0xf;
                }

            }
            else
            if (format == 21781)
            {
                for (int i = 0; i < colorCount; i++)
                {
                    short c = (short)(buf[pos++] & 0xff);
                    c += (short)((buf[pos++] & 0xff) << 8);
                    int colour = 0xff000000;
                    if ((c & 0x8000) != 32768)
                    {
                        hasAlpha = true;
                        colour = 0;
                    }
                    colour |= (c & 0x7c00) << 9 | (c & 0x3e0) << 6 | (c & 0x1f) << 3;
                    dst[i] = colour != 0xf800f8 ? colour : 0xff00ff;
                }

            }
            else
            if (format == 25861)
            {
                for (int i = 0; i < colorCount; i++)
                {
                    short c = (short)(buf[pos++] & 0xff);
                    c += (short)((buf[pos++] & 0xff) << 8);
                    int colour = 0xff000000;
                    if ((c & 0xffff) == 63519)
                    {
                        hasAlpha = true;
                        colour = 0;
                    }
                    colour |= (c & 0xf800) << 8 | (c & 0x7e0) << 5 | (c & 0x1f) << 3;
                    dst[i] = colour != 0xf800f8 ? colour : 0xff00ff;
                }

            }
            else
            if (format == 12803)
            {
                for (int i = 0; i < colorCount; i++)
                {
                    int v = buf[pos++] & 0xff;
                    int colour = 0xff000000;
                    if (v == 192)
                    {
                        hasAlpha = true;
                        colour = 0;
                    }
                    dst[i] = colour | (v & 0xe0) << 16 | (v & 0x1c) << 11 | (v & 3) << 6;
                }

            }
            else
            if (format == -30712)
            {
                hasTransparency = false;
                int i = 0;
                do
                {
                    if (i >= colorCount)
                    {
                        break;
                    }
                    int v = buf[pos++] & 0xff;
                    v += (buf[pos++] & 0xff) << 8;
                    int r = (buf[pos++] & 0xff) << 16;
                    r |= v;
                    if (r == 0xff00ff)
                    {
                        hasAlpha = true;
                    }
                    else
                    {
                        r |= 0xff000000;
                    }
                    dst[i] = r;
                    i++;
                } while (true);
            }
        }

        return pos;
    }

    private static int indexOfKey(int keys[], int key)
    {
        return ScreenContext.indexOfRange(keys, 0, keys.length, key);
    }

    public static final int lineHeightAt(short lines[], int line)
    {
        return lines[(line << 2) + 3];
    }

    private int[] getColors(int palette, int layer)
    {
        if (layer < 0 || layer >= layerCount || pixelData == null || layer >= pixelData[palette].length)
        {
            return null;
        } else
        {
            return pixelData[palette][layer];
        }
    }

    static void resetSeparator(char c)
    {
        hiddenChar = '|';
    }

    static void allocBank(int bankIndex, int size)
    {
        bankSize[bankIndex] = size;
        bankCells[bankIndex] = new int[size];
        bankOwners[bankIndex] = new TileMap[size];
        for (int i = 0; i < bankCells[bankIndex].length; i++)
        {
            bankCells[bankIndex][i] = -1;
        }

    }

    private void storeCell(int tile, int length, Object data)
    {
        if (activeBank < 0 || ((renderMode & 1) != 0 ? cellPixels[currentLayer][tile] : cellImages[currentLayer][tile]) != null)
        {
            return;
        }
        int slot = bankCursor[activeBank];
        int cell = bankCells[activeBank][slot];
        int ownerLayer = cell >> 24;
        int ownerTile = cell & 0xffffff;
        if (cell >= 0 && bankOwners[activeBank][slot] != null)
        {
            TileMap other = bankOwners[activeBank][slot];
            if ((renderMode & 1) != 0)
            {
                other.cellPixels[ownerLayer][ownerTile] = null;
            } else
            {
                other.cellImages[ownerLayer][ownerTile] = null;
            }
        }
        cell = tile & 0xffffff;
        cell += currentLayer << 24;
        bankCells[activeBank][slot] = cell;
        bankOwners[activeBank][slot] = this;
        bankCursor[activeBank] = (bankCursor[activeBank] + 1) % bankSize[activeBank];
        if ((renderMode & 1) != 0)
        {
            if (cellPixels[currentLayer][tile] == null || cellPixels[currentLayer][tile].length != length)
            {
                cellPixels[currentLayer][tile] = new int[length];
            }
            System.arraycopy((int[])data, 0, cellPixels[currentLayer][tile], 0, length);
        } else
        {
            cellImages[currentLayer][tile] = (PixelImage)data;
        }
    }

    private void drawCell(Graphics g, int tile, int x, int y, int transform, int size[])
    {
        int drawX = x;
        int drawY = y;
        int drawTransform = transform;
        int origX = drawX;
        int origY = drawY;
        int origTransform = drawTransform;
        if (activeRemap >= 0)
        {
            tile = remapGroups[activeRemap][tile];
        }
        if ((ScreenContext.effectMask & 0x2000) != 0 && ScreenContext.effectParams[13][5] != 0)
        {
            int sw = ScreenContext.scaleXPercent();
            int sh = ScreenContext.scaleYPercent();
            drawX = x * sw / 100;
            drawY = y * sh / 100;
        } else
        if ((ScreenContext.effectMask & 0x40000) != 0 && ScreenContext.effectParams[18][5] != 0)
        {
            int fw = ScreenContext.zoomXPercent();
            int fh = ScreenContext.zoomYPercent();
            drawX = x * fw / 100;
            drawY = y * fh / 100;
        }
        if ((tileKinds != null ? tileKinds[tile] : 0) == 0)
        {
            if ((transform & 1) == 0 || (transform & 2) == 0)
            {
                if ((transform & 1) != 0)
                {
                    drawTransform = transform & ~1 | 2;
                } else
                if ((transform & 2) != 0)
                {
                    drawTransform = transform & ~2 | 1;
                }
            }
            // Bitmap tiles are stored rotated by a quarter turn.
            int oldX = drawX;
            if ((ScreenContext.effectMask & 0x10000) != 0)
            {
                drawX = referenceHeight - drawY - tileDrawHeight(tile, 0);
            } else
            {
                drawX = referenceHeight - drawY - tileDrawHeight(tile, drawTransform);
            }
            drawY = oldX;
        }
        int width = size[0];
        int height = size[1];
        int cellH = height;
        int cellW = width;
        int srcW = cellH;
        int srcH = cellW;
        if ((drawTransform & 4) != 0)
        {
            int tmp = cellH;
            cellH = cellW;
            cellW = tmp;
        }
        if ((tileKinds != null ? tileKinds[tile] : 0) != 0 && g != null)
        {
            if ((ScreenContext.effectMask & 0x40000) != 0)
            {
                int fw = ScreenContext.zoomXPercent();
                int fh = ScreenContext.zoomYPercent();
                cellH = cellH * fw / 100;
                cellW = cellW * fh / 100;
            }
            int color;
            if ((ScreenContext.effectMask & 0x200) != 0)
            {
                color = ScreenContext.filterColor(shapeColors[tile]);
            } else
            if ((ScreenContext.effectMask & 0x4000) != 0)
            {
                color = ScreenContext.effectParams[14][0];
            } else
            {
                color = shapeColors[tile];
            }
            g.setColor(color);
            switch (tileKinds[tile])
            {
            case 1:
                cellW--;
                cellH--;
                if ((ScreenContext.effectMask & 0x1000) != 0)
                {
                    ScreenContext.fillRectAlpha(g, drawX, drawY, cellW, cellH, color & 0xffffff | ScreenContext.effectParams[12][1] << 24);
                    break;
                }
                ScreenContext.drawRect(g, drawX, drawY, cellW, cellH, true);
                break;

            case 2:
                if ((color & 0xff000000) != 0xff000000 && (color & 0xff000000) != 0)
                {
                    ScreenContext.setBlendColor(color);
                    ScreenContext.fillBlendRect(g, drawX, drawY, cellW, cellH);
                    break;
                }
                if ((ScreenContext.effectMask & 0x1000) != 0)
                {
                    ScreenContext.setBlendColor(color & 0xffffff | ScreenContext.effectParams[12][1] << 24);
                    ScreenContext.fillBlendRect(g, drawX, drawY, cellW, cellH);
                    break;
                }
                ScreenContext.fillRect(g, drawX, drawY, cellW, cellH, true);
                break;

            case 3:
            case 4:
            {
                int start = shapeParamStart(tile);
                if (start != -1)
                {
                    int angle = shapeParams[start];
                    int arc = shapeParams[start + 1];
                    if ((transform & 1) != 0)
                    {
                        angle = 90 - angle;
                    }
                    if ((transform & 2) != 0)
                    {
                        angle = -angle;
                        arc = -arc;
                    }
                    if ((transform & 4) != 0)
                    {
                        angle -= 90;
                    }
                    if (tileKinds[tile] == 3)
                    {
                        ScreenContext.drawArc(g, drawX, drawY, cellW, cellH, angle, arc, true);
                        break;
                    }
                    ScreenContext.fillArc(g, drawX, drawY, cellW, cellH, angle, arc, true);
                }
                break;
            }

            case 6:
            case 7:
            {
                int start = shapeParamStart(tile);
                if (start != -1)
                {
                    int x1 = shapeParams[start];
                    int y1 = shapeParams[start + 1];
                    int x2 = shapeParams[start + 2];
                    int y2 = shapeParams[start + 3];
                    if ((ScreenContext.effectMask & 0x40000) != 0)
                    {
                        int zoom = ScreenContext.zoomXPercent();
                        x1 = x1 * zoom / 100;
                        y1 = y1 * zoom / 100;
                        x2 = x2 * zoom / 100;
                        y2 = y2 * zoom / 100;
                    }
                    int baseX = drawX;
                    int baseY = drawY;
                    if ((transform & 1) != 0)
                    {
                        x1 = -x1;
                        x2 = -x2;
                        drawX += Math.abs(x1) > Math.abs(x2) ? Math.abs(x1) : Math.abs(x2);
                    }
                    if ((transform & 2) != 0)
                    {
                        y1 = -y1;
                        y2 = -y2;
                        drawY += Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                    }
                    if ((transform & 4) != 0)
                    {
                        int extent = Math.abs(y1) > Math.abs(y2) ? Math.abs(y1) : Math.abs(y2);
                        int shift = drawY - baseY;
                        drawY = baseY + (drawX - baseX);
                        drawX = baseX - shift + extent;
                        int tmp = x1;
                        x1 = -y1;
                        y1 = tmp;
                        tmp = x2;
                        x2 = -y2;
                        y2 = tmp;
                    }
                    if (tileKinds[tile] == 6)
                    {
                        ScreenContext.drawLine(g, drawX, drawY, drawX + x1, drawY + y1, true);
                        ScreenContext.drawLine(g, drawX + x1, drawY + y1, drawX + x2, drawY + y2, true);
                        ScreenContext.drawLine(g, drawX, drawY, drawX + x2, drawY + y2, true);
                        break;
                    }
                    ScreenContext.fillTriangle(g, drawX, drawY, drawX + x1, drawY + y1, drawX + x2, drawY + y2, true);
                }
                break;
            }

            case 8:
            {
                int lineX1 = drawX;
                int lineX2 = drawX + cellW;
                int lineY1 = drawY;
                int lineY2 = drawY + cellH;
                if ((transform & 1) != 0)
                {
                    lineX1 = lineX2;
                    lineX2 = drawX;
                }
                if ((transform & 2) != 0)
                {
                    lineY1 = lineY2;
                    lineY2 = drawY;
                }
                if ((transform & 4) != 0)
                {
                    int tmp = lineX1;
                    lineX1 = lineX2;
                    lineX2 = tmp;
                }
                ScreenContext.drawLine(g, lineX1, lineY1, lineX2, lineY2, true);
                break;
            }

            case 9:
            {
                int start = shapeParamStart(tile);
                if (start != -1)
                {
                    int color2 = shapeParams[start] & 0xffff | shapeParams[start + 1] << 16 & 0xffff0000;
                    if ((ScreenContext.effectMask & 0x200) != 0)
                    {
                        color2 = ScreenContext.filterColor(color2);
                    } else
                    if ((ScreenContext.effectMask & 0x4000) != 0)
                    {
                        color2 = ScreenContext.effectParams[14][0];
                    }
                    short direction = shapeParams[start + 2];
                    if ((transform & 1) != 0 && direction < 2)
                    {
                        int tmp = color;
                        color = color2;
                        color2 = tmp;
                    }
                    if ((transform & 2) != 0 && direction > 1)
                    {
                        int tmp = color;
                        color = color2;
                        color2 = tmp;
                    }
                    int gradient;
                    if (direction == 0)
                    {
                        gradient = 4;
                    } else
                    if (direction == 1)
                    {
                        gradient = 8;
                    } else
                    if (direction == 2)
                    {
                        gradient = 16;
                    } else
                    {
                        gradient = 32;
                    }
                    if ((transform & 4) != 0)
                    {
                        if (gradient == 4)
                        {
                            gradient = 16;
                        } else
                        if (gradient == 8)
                        {
                            gradient = 32;
                        } else
                        if (gradient == 16)
                        {
                            gradient = 8;
                        } else
                        if (gradient == 32)
                        {
                            gradient = 4;
                        }
                    }
                    if (color >>> 24 == 255 && color2 >>> 24 == 255)
                    {
                        ScreenContext.fillGradient(g, drawX, drawY, cellW, cellH, color, color2, gradient);
                        break;
                    }
                    ScreenContext.fillGradientAlpha(g, drawX, drawY, cellW, cellH, color, color2, gradient);
                }
                break;
            }

            default:
                break;
            }
        } else
        {
            if ((ScreenContext.effectMask & 0x10000) != 0 || (ScreenContext.effectMask & 0x2000) != 0 && ScreenContext.effectParams[13][6] % 360 != 0)
            {
                int angle = (ScreenContext.effectMask & 0x2000) != 0 ? ScreenContext.effectParams[13][6] : ScreenContext.effectParams[16][0];
                if ((drawTransform & 4) != 0)
                {
                    drawTransform &= ~4;
                    angle += 90 * ScreenContext.fullCircle / 360;
                }
                ScreenContext.rotatedBounds(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), cellH, cellW, scratchRect);
                int rotW = scratchRect[0];
                int rotH = scratchRect[1];
                int pivotX = cellH - ScreenContext.effectParams[16][2];
                int pivotY = ScreenContext.effectParams[16][1];
                if ((ScreenContext.effectMask & 0x2000) != 0)
                {
                    pivotX = pivotX * ScreenContext.scaleXPercent() / 100;
                    pivotY = pivotY * ScreenContext.scaleYPercent() / 100;
                    cellH = cellH * ScreenContext.scaleXPercent() / 100;
                    cellW = cellW * ScreenContext.scaleYPercent() / 100;
                    rotW = rotW * ScreenContext.scaleXPercent() / 100;
                    rotH = rotH * ScreenContext.scaleXPercent() / 100;
                }
                int halfX = (cellH >> 1) - pivotX;
                int halfY = (cellW >> 1) - pivotY;
                ScreenContext.rotatePoint(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), halfX, halfY, scratchRect);
                drawX += scratchRect[0] - rotW / 2 + pivotX;
                drawY += scratchRect[1] - rotH / 2 + pivotY;
            }
            if ((ScreenContext.effectMask & 0x40000) != 0 && ScreenContext.effectParams[18][6] % ScreenContext.rotationPeriod != 0)
            {
                int angle = ScreenContext.effectParams[18][6];
                if ((drawTransform & 4) != 0)
                {
                    drawTransform &= ~4;
                    angle += 90 * ScreenContext.fullCircle / 360;
                }
                ScreenContext.rotatedBounds(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), cellH, cellW, scratchRect);
                int rotW = scratchRect[0];
                int rotH = scratchRect[1];
                int pivotX = cellH - ScreenContext.effectParams[18][8];
                int pivotY = ScreenContext.effectParams[18][7];
                int scaledPivotX = pivotX * ScreenContext.zoomXPercent() / 100;
                int scaledPivotY = pivotY * ScreenContext.zoomYPercent() / 100;
                cellH = cellH * ScreenContext.zoomXPercent() / 100;
                cellW = cellW * ScreenContext.zoomYPercent() / 100;
                int scaledRotW = rotW * ScreenContext.zoomXPercent() / 100;
                int scaledRotH = rotH * ScreenContext.zoomXPercent() / 100;
                ScreenContext.rotatePoint(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), (cellH >> 1) - scaledPivotX, (cellW >> 1) - scaledPivotY, scratchRect);
                drawX += scratchRect[0] - scaledRotW / 2 + scaledPivotX;
                drawY += scratchRect[1] - scaledRotH / 2 + scaledPivotY;
            }
            if (measuring == 1)
            {
                if ((drawTransform & 4) != 0)
                {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                if ((ScreenContext.effectMask & 0x40000) != 0)
                {
                    int fw = ScreenContext.zoomXPercent();
                    int fh = ScreenContext.zoomYPercent();
                    width = width * fw / 100;
                    height = height * fh / 100;
                }
                if ((tileKinds != null ? tileKinds[tile] : 0) == 5)
                {
                    origX = x - (width >> 1);
                    origY = y - (height >> 1);
                }
                if (origX < boundsLeft)
                {
                    boundsLeft = origX;
                }
                if (origY < boundsTop)
                {
                    boundsTop = origY;
                }
                if (origX + width > boundsRight)
                {
                    boundsRight = origX + width;
                }
                if (origY + height > boundsBottom)
                {
                    boundsBottom = origY + height;
                }
            } else
            if (cellH > 0 && cellW > 0 && (g == null || isVisible(g, x, y, cellW, cellH)))
            {
                int pixels[] = null;
                PixelImage image = null;
                if ((formatFlags & 0x1000008) != 0)
                {
                    if (cellImages != null && cellImages[currentLayer] != null)
                    {
                        image = cellImages[currentLayer][tile];
                    }
                    if (cellPixels != null && cellPixels[currentLayer] != null)
                    {
                        pixels = cellPixels[currentLayer][tile];
                    }
                    boolean alpha = hasAlpha;
                    if ((renderMode & 1) != 0)
                    {
                        boolean cached = true;
                        if (pixels == null)
                        {
                            cached = false;
                            pixels = getTilePixels(tile);
                            if (activeBank >= 0)
                            {
                                storeCell(tile, cellH * cellW, transformPixels(pixels, srcW, srcH, 4, null));
                            }
                        }
                        if (ScreenContext.effectsEnabled && (ScreenContext.effectMask & 0xff7e0) != 0)
                        {
                            if (!cached)
                            {
                                drawTransform = flipTranspose[transform & 7] | transform & ~7;
                                int tmp = srcW;
                                srcW = srcH;
                                srcH = tmp;
                            }
                            if (drawCachedEffect(tile, drawX, drawY, drawTransform))
                            {
                                return;
                            }
                            boolean useCache = hasEffectCache();
                            pixels = ScreenContext.applyEffects(g, pixels, drawX, drawY, srcW, srcH, useCache ? 0 : drawTransform, alpha, hasTransparency, !useCache);
                            if (cacheEffectResult(tile, drawX, drawY, pixels, drawTransform) || pixels == null)
                            {
                                return;
                            }
                            alpha = ScreenContext.effectAlpha;
                            drawTransform = 0;
                            drawX = ScreenContext.effectX;
                            drawY = ScreenContext.effectY;
                            srcW = ScreenContext.effectWidth;
                            srcH = ScreenContext.effectHeight;
                            cached = true;
                        }
                        if (pixels != null)
                        {
                            boolean rotate = !cached;
                            if (rotate)
                            {
                                drawTransform = origTransform;
                                drawX = origX;
                                drawY = origY;
                                int tmp = srcW;
                                srcW = srcH;
                                srcH = tmp;
                            }
                            ScreenContext.drawRgb(g, pixels, 0, srcW, drawX, drawY, srcW, srcH, alpha, alpha, drawTransform, defaultSequence, rotate);
                        }
                    } else
                    if (image == null)
                    {
                        int source[] = pixels;
                        if (source == null)
                        {
                            if (ScreenContext.effectsEnabled && (ScreenContext.effectMask & 0xff7e0) != 0 && hasEffectCache())
                            {
                                if (drawCachedEffect(tile, drawX, drawY, drawTransform))
                                {
                                    return;
                                }
                                source = getTilePixels(tile);
                            } else
                            {
                                source = getTilePixels(tile);
                            }
                        }
                        if (source != null)
                        {
                            boolean effectApplied = false;
                            if (ScreenContext.effectsEnabled && (ScreenContext.effectMask & 0xff7e0) != 0)
                            {
                                if (drawCachedEffect(tile, drawX, drawY, drawTransform))
                                {
                                    return;
                                }
                                boolean useCache = hasEffectCache();
                                if (!useCache)
                                {
                                    drawTransform = flipTranspose[transform & 7] | transform & ~7;
                                }
                                source = ScreenContext.applyEffects(g, source, drawX, drawY, srcH, srcW, useCache ? 4 : drawTransform, alpha, hasTransparency, !useCache);
                                if (cacheEffectResult(tile, drawX, drawY, source, drawTransform) || source == null)
                                {
                                    return;
                                }
                                alpha = ScreenContext.effectAlpha;
                                drawTransform = 0;
                                drawX = ScreenContext.effectX;
                                drawY = ScreenContext.effectY;
                                cellH = ScreenContext.effectWidth;
                                cellW = ScreenContext.effectHeight;
                                srcW = cellH;
                                srcH = cellW;
                                ScreenContext.drawRgb(g, source, 0, srcW, drawX, drawY, srcW, srcH, alpha, alpha, 0, -1, false);
                                effectApplied = true;
                            }
                            if (activeBank >= 0)
                            {
                                if (cellImages == null)
                                {
                                    cellImages = new PixelImage[layerCount][];
                                    for (int layer = 0; layer < layerCount; layer++)
                                    {
                                        cellImages[layer] = new PixelImage[tileCount];
                                    }
                                }
                                PixelImage created;
                                if (!effectApplied)
                                {
                                    int rotated[] = new int[cellH * cellW];
                                    int rows = cellW;
                                    int cols = cellH;
                                    if ((drawTransform & 4) != 0)
                                    {
                                        rows = cellH;
                                        cols = cellW;
                                    }
                                    for (int r = 0; r < rows; r++)
                                    {
                                        for (int c = 0; c < cols; c++)
                                        {
                                            rotated[cols - c - 1 + r * cols] = source[r + rows * c];
                                        }
                                    }
                                    if ((drawTransform & 4) != 0)
                                    {
                                        created = PixelImage.createFromRgb(rotated, cellW, cellH, hasAlpha);
                                    } else
                                    {
                                        created = PixelImage.createFromRgb(rotated, cellH, cellW, hasAlpha);
                                    }
                                } else
                                if ((drawTransform & 4) != 0)
                                {
                                    created = PixelImage.createFromRgb(source, cellW, cellH, hasAlpha);
                                } else
                                {
                                    created = PixelImage.createFromRgb(source, cellH, cellW, hasAlpha);
                                }
                                storeCell(tile, 0, created);
                                if (!effectApplied)
                                {
                                    if (created != null)
                                    {
                                        if (spriteTransforms[drawTransform & 7] == 0)
                                        {
                                            ScreenContext.drawImage(g, created, drawX, drawY, Graphics.TOP | Graphics.LEFT, false);
                                        } else
                                        if ((drawTransform & 4) != 0)
                                        {
                                            ScreenContext.drawRegion(g, created, 0, 0, cellW, cellH, spriteTransforms[drawTransform & 7], drawX, drawY, Graphics.TOP | Graphics.LEFT, false);
                                        } else
                                        {
                                            ScreenContext.drawRegion(g, created, 0, 0, cellH, cellW, spriteTransforms[drawTransform & 7], drawX, drawY, Graphics.TOP | Graphics.LEFT, false);
                                        }
                                    }
                                }
                            } else
                            if (!effectApplied)
                            {
                                ScreenContext.drawRgb(g, source, 0, srcH, x, y, srcH, srcW, alpha, alpha, transform, -1, true);
                            }
                        }
                    } else
                    if (ScreenContext.effectsEnabled && (ScreenContext.effectMask & 0xff7e0) != 0)
                    {
                        if (!drawCachedEffect(tile, drawX, drawY, drawTransform))
                        {
                            boolean useCache = hasEffectCache();
                            int buffer[] = nextBuffer(null);
                            ScreenContext.getRgb(image, buffer, 0, srcW, 0, 0, srcW, srcH);
                            int result[] = ScreenContext.applyEffects(g, buffer, drawX, drawY, srcW, srcH, useCache ? 0 : drawTransform, alpha, hasTransparency, !useCache);
                            if (!cacheEffectResult(tile, drawX, drawY, result, drawTransform) && result != null)
                            {
                                ScreenContext.drawRgb(g, result, 0, ScreenContext.effectWidth, ScreenContext.effectX, ScreenContext.effectY, ScreenContext.effectWidth, ScreenContext.effectHeight, ScreenContext.effectAlpha, true, 0, -1, false);
                            }
                        }
                    } else
                    {
                        storeCell(tile, 0, image);
                        if (image != null)
                        {
                            if (spriteTransforms[drawTransform & 7] == 0)
                            {
                                ScreenContext.drawImage(g, image, drawX, drawY, Graphics.TOP | Graphics.LEFT, false);
                            } else
                            {
                                ScreenContext.drawRegion(g, image, 0, 0, height, width, spriteTransforms[drawTransform & 7], drawX, drawY, Graphics.TOP | Graphics.LEFT, false);
                            }
                        }
                    }
                }
            }
        }
    }

    private void drawStringLine(Graphics g, String text, int x, int y, int anchor, boolean restoreLayer)
    {
        drawStringImpl(g, text, null, x, y, anchor, -1, restoreLayer, true, false);
    }

    private void drawStringImpl(Graphics g, String text, char chars[], int x, int y, int anchor, int outlineLayer, boolean restoreLayer, boolean measureFirst, boolean raw)
    {
        String str = text;
        char buf[] = chars;
        boolean useString = text != null;
        if (text != null || chars != null)
        {
            if (!raw)
            {
                if (textScale >= 0)
                {
                    y += baselineOffset * textScale >> 8;
                } else
                {
                    y += baselineOffset;
                }
                if (measureFirst)
                {
                    measureText(text, chars);
                }
                if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
                {
                    if (!measureFirst)
                    {
                        measureText(text, chars);
                    }
                    if ((anchor & Graphics.RIGHT) != 0)
                    {
                        x -= textWidth;
                    } else
                    if ((anchor & Graphics.HCENTER) != 0)
                    {
                        x -= textWidth >> 1;
                    }
                    if ((anchor & Graphics.BOTTOM) != 0)
                    {
                        y -= textHeight;
                    } else
                    if ((anchor & Graphics.VCENTER) != 0)
                    {
                        y -= textHeight >> 1;
                    }
                }
            }
            int penX = x;
            if (restoreLayer)
            {
                savedTextLayer = currentLayer;
            }
            int start = textStart >= 0 ? textStart : 0;
            int end;
            if (useString)
            {
                end = textEnd >= 0 ? textEnd : text.length();
            } else
            {
                end = textEnd >= 0 ? textEnd : chars.length;
            }
            if (textLimit >= 0 && end > textLimit)
            {
                end = textLimit;
            }
            if (end > start)
            {
                if (outlineMode)
                {
                    // Wraps the text in layer codes so it keeps the current layer.
                    int length = end - start + 4;
                    if (charBuffer == null)
                    {
                        charBuffer = new char[Math.max(1024, length)];
                    }
                    if (charBuffer.length < length)
                    {
                        charBuffer = new char[length];
                    }
                    if (chars == null)
                    {
                        text.getChars(start, end, charBuffer, 2);
                        useString = false;
                        str = null;
                        buf = charBuffer;
                    } else
                    {
                        ScreenContext.copyChars(chars, start, charBuffer, 2, end - start);
                        buf = charBuffer;
                    }
                    charBuffer[0] = '\u0001';
                    charBuffer[1] = (char)currentLayer;
                    charBuffer[length - 2] = '\u0001';
                    charBuffer[length - 1] = (char)currentLayer;
                    start = 0;
                    end = length;
                    ScreenContext.prepareText(buf, length, true, true);
                }
                if (outlineLayer != -1)
                {
                    int baseY = y;
                    boolean savedOutline = outlineMode;
                    boolean savedSuppress = colorChangesSuppressed;
                    colorChangesSuppressed = false;
                    int layer = currentLayer;
                    setLayer(outlineLayer);
                    outlineMode = false;
                    setColorChangesAllowed(false);
                    int savedStart = textStart;
                    int savedEnd = textEnd;
                    textStart = start;
                    textEnd = end;
                    drawStringImpl(g, str, buf, x - 1, baseY - 1, 0, -1, false, false, true);
                    drawStringImpl(g, str, buf, x - 1, baseY + 1, 0, -1, false, false, true);
                    drawStringImpl(g, str, buf, x + 1, baseY + 1, 0, -1, false, false, true);
                    drawStringImpl(g, str, buf, x + 1, baseY - 1, 0, -1, false, false, true);
                    textStart = savedStart;
                    textEnd = savedEnd;
                    setColorChangesAllowed(!savedSuppress);
                    outlineMode = savedOutline;
                    setLayer(layer);
                }
                for (; start < end; start++)
                {
                    char ch = useString ? str.charAt(start) : buf[start];
                    if (ch == '\\')
                    {
                        start++;
                        char code = useString ? str.charAt(start) : buf[start];
                        if (code == '_')
                        {
                            underlineOn = !underlineOn;
                        } else
                        if (code == '^')
                        {
                            boldOn = !boldOn;
                        } else
                        {
                            int digit = code & 0xff;
                            if (!colorChangesSuppressed)
                            {
                                setLayer(digit - 48);
                            }
                        }
                    } else
                    if (ch != hiddenChar)
                    {
                        int glyph;
                        if (ch > ' ')
                        {
                            glyph = glyphIndex(ch);
                        } else
                        {
                            if (ch == ' ')
                            {
                                if (underlineOn)
                                {
                                    int underscore = glyphIndex(95);
                                    int underscoreX = penX + (spaceAdvance() - glyphWidth(underscore) >> 1);
                                    drawFrame(g, underscore, underscoreX, y, 0);
                                }
                                penX += spaceAdvance();
                                continue;
                            }
                            if (ch == '\n')
                            {
                                penX = x;
                                y += scaledLineSpacing() + textLineHeight();
                                continue;
                            }
                            if (ch == '\u0001')
                            {
                                start++;
                                char code = useString ? str.charAt(start) : buf[start];
                                if (code < layerCount && !colorChangesSuppressed)
                                {
                                    setLayer(code);
                                }
                                if (code == '\u00ff' && !colorChangesSuppressed)
                                {
                                    currentLayer = savedTextLayer;
                                }
                                continue;
                            }
                            if (ch != '\u0002')
                            {
                                continue;
                            }
                            start++;
                            glyph = useString ? str.charAt(start) : buf[start];
                        }
                        drawFrame(g, glyph, penX, y, 0);
                        if (underlineOn)
                        {
                            int underscore = glyphIndex(95);
                            int underscoreX = penX + (glyphWidth(glyph) - glyphWidth(underscore) >> 1);
                            drawFrame(g, underscore, underscoreX, y, 0);
                        }
                        if (boldOn)
                        {
                            penX++;
                            drawFrame(g, glyph, penX, y, 0);
                        }
                        penX += glyphWidth(glyph) + charSpacing();
                    }
                }
                if (restoreLayer)
                {
                    currentLayer = savedTextLayer;
                }
            }
        }
    }

    private void computeBounds(int out[], int frame, int x, int y, int transform, boolean rotated)
    {
        computeBounds(out, frame, 0, 0, 0, false, true);
    }

    private void computeBounds(int out[], int frame, int x, int y, int transform, boolean rotated, boolean measure)
    {
        if (!measure)
        {
            int left = frameLeft(frame);
            int top = frameTop(frame);
            int width = frameWidth(frame);
            int height = frameHeight(frame);
            if ((transform & 1) != 0)
            {
                left = -left - width;
            }
            if ((transform & 2) != 0)
            {
                top = -top - height;
            }
            if ((transform & 4) != 0)
            {
                int tmp = left;
                left = -top - height;
                top = tmp;
                tmp = width;
                width = height;
                height = tmp;
            }
            if ((ScreenContext.effectMask & 0x40000) != 0)
            {
                if (ScreenContext.effectParams[18][5] != 0)
                {
                    x = x * ScreenContext.zoomXPercent() / 100;
                    y = y * ScreenContext.zoomYPercent() / 100;
                }
                left = left * ScreenContext.zoomXPercent() / 100;
                top = top * ScreenContext.zoomYPercent() / 100;
                width = width * ScreenContext.zoomXPercent() / 100;
                height = height * ScreenContext.zoomYPercent() / 100;
            }
            boundsLeft = x + left;
            boundsTop = y + top;
            boundsRight = boundsLeft + width;
            boundsBottom = boundsTop + height;
        } else
        {
            boundsLeft = Integer.MAX_VALUE;
            boundsTop = Integer.MAX_VALUE;
            boundsRight = Integer.MIN_VALUE;
            boundsBottom = Integer.MIN_VALUE;
            measuring = 1;
            drawFrame(null, frame, x, y, transform);
            measuring = 0;
        }
        if (rotated)
        {
            out[0] = boundsTop;
            out[1] = ScreenContext.screenWidth - boundsRight;
            out[2] = boundsBottom;
            out[3] = ScreenContext.screenWidth - boundsLeft;
        } else
        {
            out[0] = boundsLeft;
            out[1] = boundsTop;
            out[2] = boundsRight;
            out[3] = boundsBottom;
        }
    }

    private boolean hasEffectCache()
    {
        return cellCache != null;
    }

    private boolean drawCachedEffect(int tile, int x, int y, int transform)
    {
        if (hasEffectCache())
        {
            int key = ScreenContext.effectKey();
            int keys[] = ScreenContext.effectKeys(key);
            if (cellCache != null && cellCache[currentLayer][tile] != null && indexOfKey(keys, key) == cellKeys[currentLayer][tile])
            {
                PixelImage image = cellCache[currentLayer][tile];
                int width = image.image.getWidth();
                int height = image.image.getHeight();
                int sprite = spriteTransforms[transform];
                ScreenContext.drawRegion(ScreenContext.screenGraphics, image, 0, 0, width, height, sprite, x, y, Graphics.TOP | Graphics.LEFT, false);
                return true;
            }
        }
        return false;
    }

    private boolean cacheEffectResult(int tile, int x, int y, int pixels[], int transform)
    {
        if (hasEffectCache() && pixels != null)
        {
            int key = ScreenContext.effectKey();
            int keys[] = ScreenContext.effectKeys(key);
            PixelImage image = PixelImage.createFromRgb(pixels, ScreenContext.effectWidth, ScreenContext.effectHeight, true);
            cellCache[currentLayer][tile] = image;
            cellKeys[currentLayer][tile] = indexOfKey(keys, key);
            int width = image.image.getWidth();
            int height = image.image.getHeight();
            int sprite = spriteTransforms[transform];
            ScreenContext.drawRegion(ScreenContext.screenGraphics, image, 0, 0, width, height, sprite, x, y, Graphics.TOP | Graphics.LEFT, false);
            return true;
        }
        return false;
    }

    // Unpacks one tile into pixelBuffer using the palette of the current layer.
    private boolean decodeTile(int palette, byte data[], int pos, int width, int height)
    {
        int out = 0;
        int count = width * height;
        if (pixelBuffer == null)
        {
            pixelBuffer = new int[210000];
        }
        int colors[] = getColors(palette, currentLayer);
        if (colors == null)
        {
            return false;
        }
        if (packingMode == 25840)
        {
            while (out < count)
            {
                int v = data[pos++] & 0xff;
                int colour = colors[v & indexMasks[palette]];
                int run = v >> bitShifts[palette];
                while (run-- >= 0)
                {
                    pixelBuffer[out++] = colour;
                }
            }
        } else
        if (packingMode == 10225)
        {
            while (out < count)
            {
                int v = data[pos++] & 0xff;
                if (v > 127)
                {
                    int colour = colors[data[pos++] & 0xff];
                    v -= 128;
                    while (v-- > 0)
                    {
                        pixelBuffer[out++] = colour;
                    }
                    continue;
                }
                pixelBuffer[out++] = colors[v];
            }
        } else
        if (packingMode == 22258)
        {
            int src = pos - 1;
            int dst = -1;
            count--;
            while (dst < count)
            {
                src++;
                int run = data[src];
                if (run < 0)
                {
                    run += 128;
                    do
                    {
                        dst++;
                        src++;
                        pixelBuffer[dst] = colors[data[src] & 0xff];
                        run--;
                    } while (run > 0);
                    continue;
                }
                src++;
                int colour = colors[data[src] & 0xff];
                do
                {
                    dst++;
                    pixelBuffer[dst] = colour;
                    run--;
                } while (run > 0);
            }
        } else
        if (packingMode == 5632)
        {
            int bytes = count + ((count & 1) == 0 ? 0 : 2) >> 1;
            while (--bytes >= 0)
            {
                byte b = data[pos++];
                pixelBuffer[out++] = colors[b >> 4 & 0xf];
                pixelBuffer[out++] = colors[b & 0xf];
            }
        } else
        if (packingMode == 1024)
        {
            int bytes = count + ((count & 3) == 0 ? 0 : 4) >> 2;
            while (--bytes >= 0)
            {
                byte b = data[pos++];
                pixelBuffer[out++] = colors[b >> 6 & 3];
                pixelBuffer[out++] = colors[b >> 4 & 3];
                pixelBuffer[out++] = colors[b >> 2 & 3];
                pixelBuffer[out++] = colors[b & 3];
            }
        } else
        if (packingMode == 512)
        {
            int bytes = count + ((count & 7) == 0 ? 0 : 8) >> 3;
            while (--bytes >= 0)
            {
                byte b = data[pos++];
                pixelBuffer[out++] = colors[b >> 7 & 1];
                pixelBuffer[out++] = colors[b >> 6 & 1];
                pixelBuffer[out++] = colors[b >> 5 & 1];
                pixelBuffer[out++] = colors[b >> 4 & 1];
                pixelBuffer[out++] = colors[b >> 3 & 1];
                pixelBuffer[out++] = colors[b >> 2 & 1];
                pixelBuffer[out++] = colors[b >> 1 & 1];
                pixelBuffer[out++] = colors[b & 1];
            }
        } else
        if (packingMode == 22018)
        {
            while (--count >= 0)
            {
                pixelBuffer[out++] = colors[data[pos++] & 0xff];
            }
        } else
        if (packingMode == -23198)
        {
            while (--count >= 0)
            {
                pixelBuffer[out++] = (data[pos++] & 0xff) << 24 | colors[data[pos++] & 0xff] & 0xffffff;
            }
        } else
        if (packingMode == -22976)
        {
            while (out < count)
            {
                int v = data[pos++] & 0xff;
                int colour = colors[v & indexMasks[palette]];
                int run = v >> bitShifts[palette];
                while (run-- >= 0)
                {
                    pixelBuffer[out++] = colour;
                }
            }
            int i = 0;
            while (i < count)
            {
                int v = data[pos++] & 0xff;
                if (v == 254)
                {
                    int run = data[pos++] & 0xff;
                    int alpha = data[pos++] & 0xff;
                    while (run-- > 0)
                    {
                        pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xffffff;
                        i++;
                    }
                    continue;
                }
                pixelBuffer[i] = v << 24 | pixelBuffer[i] & 0xffffff;
                i++;
            }
        } else
        if (packingMode == -24281)
        {
            while (out < count)
            {
                int v = data[pos++] & 0xff;
                if (v > 127)
                {
                    int colour = colors[data[pos++] & 0xff];
                    v -= 128;
                    while (v-- > 0)
                    {
                        pixelBuffer[out++] = colour;
                    }
                    continue;
                }
                pixelBuffer[out++] = colors[v];
            }
            int i = 0;
            while (i < count)
            {
                int v = data[pos++] & 0xff;
                if (v == 254)
                {
                    int run = data[pos++] & 0xff;
                    int alpha = data[pos++] & 0xff;
                    while (run-- > 0)
                    {
                        pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xffffff;
                        i++;
                    }
                    continue;
                }
                pixelBuffer[i] = v << 24 | pixelBuffer[i] & 0xffffff;
                i++;
            }
        } else
        if (packingMode == -23978)
        {
            while (out < count)
            {
                int v = data[pos++] & 0xff;
                if (v > 127)
                {
                    v -= 128;
                    while (v-- > 0)
                    {
                        pixelBuffer[out++] = colors[data[pos++] & 0xff];
                    }
                    continue;
                }
                int colour = colors[data[pos++] & 0xff];
                while (v-- > 0)
                {
                    pixelBuffer[out++] = colour;
                }
            }
            int i = 0;
            while (i < count)
            {
                int v = data[pos++] & 0xff;
                if (v == 254)
                {
                    int run = data[pos++] & 0xff;
                    int alpha = data[pos++] & 0xff;
                    while (run-- > 0)
                    {
                        pixelBuffer[i] = alpha << 24 | pixelBuffer[i] & 0xffffff;
                        i++;
                    }
                    continue;
                }
                pixelBuffer[i] = v << 24 | pixelBuffer[i] & 0xffffff;
                i++;
            }
        }
        return true;
    }

    private static boolean isVisible(Graphics g, int x, int y, int width, int height)
    {
        int clipX = ScreenContext.clipX(g, true);
        int clipY = ScreenContext.clipY(g, true);
        int clipWidth = ScreenContext.clipWidth(g, true);
        int clipHeight = ScreenContext.clipHeight(g, true);
        if ((ScreenContext.effectMask & 0x2000) != 0)
        {
            int sw = ScreenContext.scaleXPercent();
            int sh = ScreenContext.scaleYPercent();
            width = width * sw / 100;
            height = height * sh / 100;
        } else
        if ((ScreenContext.effectMask & 0x8000) != 0)
        {
            return true;
        }
        if ((ScreenContext.effectMask & 0x10000) != 0)
        {
            int angle = ScreenContext.effectParams[16][0];
            ScreenContext.rotatedBounds(ScreenContext.sin(ScreenContext.quarterTurn - angle), ScreenContext.sin(angle), width, height, scratchRect);
            width = scratchRect[0];
            height = scratchRect[1];
        }
        return x + width >= clipX && y + height >= clipY && x < clipX + clipWidth && y < clipY + clipHeight;
    }

    private int[] getTilePixels(int tile)
    {
        return tileDataOffsets != null && tileData != null
                && decodeTile(tilePalettes == null ? 0 : tilePalettes[tile], tileData, tileDataOffset(tile), tileWidths[tile] & 0xffff, tileHeights[tile] & 0xffff) ? pixelBuffer : null;
    }

    static int[] nextBuffer(int current[])
    {
        int next[];
        if (current != null && current == pixelBuffer)
        {
            if (current != null && current == pixelBufferAlt)
            {
                next = null;
            } else
            {
                if (pixelBufferAlt == null)
                {
                    pixelBufferAlt = new int[210000];
                }
                next = pixelBufferAlt;
            }
        } else
        {
            if (pixelBuffer == null)
            {
                pixelBuffer = new int[210000];
            }
            next = pixelBuffer;
        }
        return next;
    }

    static final int[] bufferFor(int current[], int width, int height)
    {
        return nextBuffer(current);
    }

    // Copies the pixels into a spare buffer, mirrored or rotated by the transform bits.
    static final int[] transformPixels(int src[], int width, int height, int transform, int unused[])
    {
        int out[] = src;
        if ((transform & 7) != 0)
        {
            out = nextBuffer(src);
            int to = 0;
            int from = 0;
            switch (transform & 7)
            {
            case 1:
            {
                int dst = width * height;
                int row = width * (height - 1);
                while (--height >= 0)
                {
                    int col = width;
                    while (--col >= 0)
                    {
                        dst--;
                        out[dst] = src[row++];
                    }
                    row -= width << 1;
                }
                break;
            }

            case 2:
            {
                int dst = (height - 1) * width;
                while (--height >= 0)
                {
                    System.arraycopy(src, from, out, dst, width);
                    dst -= width;
                    from += width;
                }
                break;
            }

            case 3:
            {
                int last = width * height - 1;
                while (last >= 0)
                {
                    out[to++] = src[last--];
                }
                break;
            }

            case 4:
            {
                int dst = width * height;
                int row = height;
                while (--row >= 0)
                {
                    int index = row;
                    int col = width;
                    while (--col >= 0)
                    {
                        dst--;
                        out[dst] = src[index];
                        index += height;
                    }
                }
                break;
            }

            case 5:
            {
                int dst = width * height;
                int row = height;
                while (--row >= 0)
                {
                    int index = height - 1 - row;
                    int col = width;
                    while (--col >= 0)
                    {
                        dst--;
                        out[dst] = src[index];
                        index += height;
                    }
                }
                break;
            }

            case 6:
            {
                int dst = width * height;
                int next = dst - 1;
                int row = height;
                while (--row >= 0)
                {
                    int index = next--;
                    int col = width;
                    while (--col >= 0)
                    {
                        dst--;
                        out[dst] = src[index];
                        index -= height;
                    }
                }
                break;
            }

            case 7:
            {
                int dst = width * height;
                int next = dst - height;
                int row = height;
                while (--row >= 0)
                {
                    int index = next++;
                    int col = width;
                    while (--col >= 0)
                    {
                        dst--;
                        out[dst] = src[index];
                        index -= height;
                    }
                }
                break;
            }

            default:
                break;
            }
        }
        return out;
    }

    private static int lineEnd(short lines[], int line)
    {
        return lines[(line << 2) + 1];
    }

    static void allocBanks(int count)
    {
        bankCells = new int[count][];
        bankOwners = new TileMap[count][];
        bankCursor = new int[count];
        bankSize = new int[count];
    }

    private void storeTile(int pixels[], int width, int height, int layer, int tile)
    {
        int count = width * height;
        if ((renderMode & 1) == 0)
        {
            boolean alpha = false;
            for (int i = 0; i < count; i++)
            {
                if ((pixels[i] & 0xff000000) != 0xff000000)
                {
                    alpha = true;
                    break;
                }
            }
            cellImages[layer][tile] = PixelImage.createFromRgb(transformPixels(pixels, height, width, 4, null), height, width, alpha);
            return;
        }
        if (cellPixels[layer][tile] == null || cellPixels[layer][tile].length != count)
        {
            cellPixels[layer][tile] = new int[count];
        }
        System.arraycopy(transformPixels(pixels, height, width, 4, null), 0, cellPixels[layer][tile], 0, count);
    }

    private static int lineWidth(short lines[], int line)
    {
        return lines[(line << 2) + 2];
    }

    static void freeBank(int bank)
    {
        bankCells[bank] = null;
        bankOwners[bank] = null;
        bankCursor[bank] = 0;
        bankSize[bank] = 0;
    }

    private static void setColorChangesAllowed(boolean allowed)
    {
        colorChangesSuppressed = !allowed;
    }

    private static int lineStyle(short lines[], int line)
    {
        return lines[(line << 2) + 4];
    }

    private int charSpacing()
    {
        return textScale >= 0 ? 0 * textScale >> 8 : 0;
    }

    private int elementIndex(int frame, int i)
    {
        return frameStarts[frame] + i;
    }

    private void allocShapes(int count)
    {
        if (tileKinds == null)
        {
            tileKinds = new byte[count];
            for (int i = 0; i < count; i++)
            {
                tileKinds[i] = 0;
            }
        }
        if (shapeColors == null)
        {
            shapeColors = new int[count];
        }
    }

    private int glyphWidthRaw(int glyph, int unused)
    {
        short start = frameStarts[glyph];
        return elementX[start];
    }

    private void allocPalettes(int count)
    {
        if (pixelData == null)
        {
            pixelData = new int[count][16][];
        }
    }

    private int animOffsetXAt(int i)
    {
        return (formatFlags & 0x40000) != 0 ? animOffsetX[i] : animOffsetXBytes[i];
    }

    private int tileDrawHeight(int tile, int transform)
    {
        int size = tileHeights[tile];
        if ((transform & 4) != 0)
        {
            size = tileWidths[tile];
        }
        if (size < 0)
        {
            size += 255;
        }
        if ((ScreenContext.effectMask & 0x2000) != 0)
        {
            size = size * ScreenContext.scaleYPercent() / 100;
        } else
        if ((ScreenContext.effectMask & 0x40000) != 0)
        {
            size = size * ScreenContext.zoomYPercent() / 100;
        }
        return size;
    }

    private void allocLayerCache(int layer)
    {
        if ((renderMode & 1) != 0)
        {
            if (cellPixels == null)
            {
                cellPixels = new int[layerCount][][];
            }
            if (cellPixels[layer] == null)
            {
                cellPixels[layer] = new int[tileCount][];
            }
        } else
        {
            if (cellImages == null)
            {
                cellImages = new PixelImage[layerCount][];
            }
            if (cellImages[layer] == null)
            {
                cellImages[layer] = new PixelImage[tileCount];
            }
        }
    }

    private int animOffsetYAt(int i)
    {
        return (formatFlags & 0x40000) != 0 ? animOffsetY[i] : animOffsetYBytes[i];
    }

    private int elementTile(int element)
    {
        return (formatFlags & 0x100000) != 0 ? elementTiles[element] : elementTileBytes[element] & 0xff;
    }

    private int elementFlagsAt(int element)
    {
        return elementFlags[element] & 0xff;
    }

    private int tileDataOffset(int tile)
    {
        return tileDataOffsets != null ? tileDataOffsets[tile] : -1;
    }

    private final int glyphWidth(int glyph)
    {
        return textScale >= 0 ? glyphWidthRaw(glyph, 0) * textScale >> 8 : glyphWidthRaw(glyph, 0);
    }

    private int shapeParamStart(int tile)
    {
        if (shapeParamIndex != null)
        {
            for (int i = 0; i < shapeParamIndex.length; i += 2)
            {
                if (shapeParamIndex[i] == tile)
                {
                    return shapeParamIndex[i + 1];
                }
            }
        }
        return -1;
    }

    final int frameCount()
    {
        return frameSizes == null ? 0 : frameSizes.length;
    }

    final int animLength(int anim)
    {
        return animLengths[anim] & 0xff;
    }

    final int animDuration(int anim, int step)
    {
        return animDurations[animStarts[anim] + step] & 0xff;
    }

    final void releaseTables()
    {
        tileOriginY = null;
        tileOriginX = null;
        tileWidths = null;
        tileHeights = null;
        elementTiles = null;
        elementTileBytes = null;
        frameSizes = null;
        animFrames = null;
        animFrameBytes = null;
        animLengths = null;
        frameStarts = null;
        frameBoundsBytes = null;
        frameBounds = null;
        spareBytes = null;
        auxShorts = null;
        hitBoxBytes = null;
        hitBoxes = null;
        hitBoxStarts = null;
        auxBytes = null;
        animStarts = null;
        extraBytes = null;
        if (remapGroups != null)
        {
            for (int i = 0; i < remapGroups.length; i++)
            {
                remapGroups[i] = null;
            }
            remapGroups = null;
        }
        if (remapOffsetBytes != null)
        {
            for (int i = 0; i < remapOffsetBytes.length; i++)
            {
                remapOffsetBytes[i] = null;
            }
            remapOffsetBytes = null;
        }
        if (remapOffsets != null)
        {
            for (int i = 0; i < remapOffsets.length; i++)
            {
                remapOffsets[i] = null;
            }
            remapOffsets = null;
        }
        if (pixelData != null)
        {
            for (int i = 0; i < pixelData.length; i++)
            {
                pixelData[i] = null;
            }
            pixelData = null;
        }
        if ((renderMode & 1) != 0)
        {
            if (cellPixels != null)
            {
                for (int i = 0; i < cellPixels.length; i++)
                {
                    if (cellPixels[i] != null)
                    {
                        for (int j = 0; j < cellPixels[i].length; j++)
                        {
                            cellPixels[i][j] = null;
                        }
                        cellPixels[i] = null;
                    }
                }
                cellPixels = null;
            }
        } else
        if (cellImages != null)
        {
            for (int i = 0; i < cellImages.length; i++)
            {
                cellImages[i] = null;
            }
            cellImages = null;
        }
    }

    final void setActiveRemap(int activeRemap)
    {
        this.activeRemap = activeRemap;
    }

    final void prepareAnimation(int layer, int anim, int unused)
    {
        boolean outerGc = needsGc;
        if (needsGc)
        {
            System.gc();
            needsGc = false;
        }
        int length = animLength(anim);
        for (int step = 0; step < length; step++)
        {
            int frame = animFrameAt(anim, step);
            boolean innerGc = needsGc;
            if (needsGc)
            {
                System.gc();
                needsGc = false;
            }
            int size = frameSize(frame);
            for (int e = 0; e < size; e++)
            {
                int tile = elementTile(elementIndex(frame, e));
                if (-1 >= 0)
                {
                    tile = remapGroups[-1][tile];
                }
                int targetLayer = layer;
                if ((formatFlags & 0x4000) != 0 && (renderMode & 0x10) == 0)
                {
                    if ((formatFlags & 0x4000) != 0)
                    {
                        int element = elementIndex(frame, e);
                        targetLayer = elementLayers[element];
                    } else
                    {
                        targetLayer = currentLayer;
                    }
                }
                if ((cellImages != null && targetLayer >= 0 && targetLayer < cellImages.length && cellImages[targetLayer] != null && tile >= 0 && tile < cellImages[targetLayer].length
                        ? cellImages[targetLayer][tile] : null) == null)
                {
                    prerenderLayer(targetLayer, tile, tile, -1);
                }
            }
            needsGc = innerGc;
            if (innerGc)
            {
                System.gc();
            }
        }
        needsGc = outerGc;
        if (outerGc)
        {
            System.gc();
        }
    }

    final void prerenderLayer(int layer, int first, int last, int unused)
    {
        allocLayerCache(layer);
        if (tileCount != 0)
        {
            if (last == -1)
            {
                last = tileCount - 1;
            }
            if ((formatFlags & 0x1000008) != 0)
            {
                int savedLayer = currentLayer;
                currentLayer = layer;
                if (needsGc)
                {
                    System.gc();
                }
                for (; first <= last; first++)
                {
                    if ((tileKinds != null ? tileKinds[first] : 0) == 0)
                    {
                        int width = tileWidths[first] & 0xffff;
                        int height = tileHeights[first] & 0xffff;
                        if (width > 0 && height > 0)
                        {
                            int pixels[] = getTilePixels(first);
                            if (pixels != null)
                            {
                                if (ScreenContext.effectsEnabled && (ScreenContext.effectMask & 0xff7e0) != 0)
                                {
                                    pixels = ScreenContext.applyEffects(null, pixels, 0, 0, width, height, 0, hasAlpha, hasTransparency, false);
                                    width = ScreenContext.effectWidth;
                                    height = ScreenContext.effectHeight;
                                }
                                storeTile(pixels, width, height, layer, first);
                            }
                        }
                    }
                }
                if (needsGc)
                {
                    System.gc();
                }
                currentLayer = savedLayer;
            }
            if (needsGc)
            {
                System.gc();
            }
        }
    }

    final void getAnimHitBox(int anim, int step, int box, int out[], int transform, boolean unused)
    {
        int i = animStarts[anim] + step;
        getHitBox((formatFlags & 0x200000) != 0 ? animFrames[i] : animFrameBytes[i] & 0xff, box, out, transform ^ animFlags[i] & 0xf);
    }

    final void getHitBox(int frame, int box, int out[], int transform)
    {
        if (hitBoxStarts != null && out != null)
        {
            short start = hitBoxStarts[frame];
            int count = hitBoxStarts[frame + 1] - start;
            if (count > 0 && box < count)
            {
                int i = start + box << 2;
                if ((formatFlags & 0x400) != 0)
                {
                    if (hitBoxes != null)
                    {
                        out[0] = hitBoxes[i];
                        out[1] = hitBoxes[i + 1];
                        out[2] = hitBoxes[i + 2] & 0xffff;
                        out[3] = hitBoxes[i + 3] & 0xffff;
                    }
                } else
                if (hitBoxBytes != null)
                {
                    out[0] = hitBoxBytes[i];
                    out[1] = hitBoxBytes[i + 1];
                    out[2] = hitBoxBytes[i + 2] & 0xff;
                    out[3] = hitBoxBytes[i + 3] & 0xff;
                }
                if ((transform & 1) != 0)
                {
                    out[0] = -out[0] - out[2];
                }
                if ((transform & 2) != 0)
                {
                    out[1] = -out[1] - out[3];
                }
            } else
            {
                out[0] = 0;
                out[1] = 0;
                out[2] = 0;
                out[3] = 0;
            }
        }
    }

    final void measureText(String text, char chars[])
    {
        if (text != null || chars != null)
        {
            textWidth = 0;
            textHeight = textLineHeight();
            int lineWidth = 0;
            boolean useString = text != null;
            int i = textStart >= 0 ? textStart : 0;
            int end = useString ? textEnd >= 0 ? textEnd : text.length() : textEnd >= 0 ? textEnd : chars.length;
            boolean bold = boldOn;
            for (; i < end; i++)
            {
                char ch = useString ? text.charAt(i) : chars[i];
                if (ch == '\\')
                {
                    i++;
                    if ((useString ? text.charAt(i) : chars[i]) == '^')
                    {
                        bold = !bold;
                    }
                } else
                {
                    int glyph;
                    if (ch > ' ' && ch != hiddenChar)
                    {
                        glyph = glyphIndex(ch);
                    } else
                    {
                        if (ch == ' ' || ch == hiddenChar)
                        {
                            if (ch == ' ')
                            {
                                lineWidth += spaceAdvance();
                            }
                            continue;
                        }
                        if (ch == ' ')
                        {
                            lineWidth += spaceAdvance();
                            continue;
                        }
                        if (ch == '\n')
                        {
                            if (lineWidth > textWidth)
                            {
                                textWidth = lineWidth;
                            }
                            lineWidth = 0;
                            textHeight += scaledLineSpacing() + textLineHeight();
                            continue;
                        }
                        if (ch == '\u0001')
                        {
                            i++;
                            continue;
                        }
                        if (ch != '\u0002')
                        {
                            continue;
                        }
                        i++;
                        glyph = useString ? text.charAt(i) : chars[i];
                    }
                    lineWidth += glyphWidth(glyph) + charSpacing();
                    if (bold)
                    {
                        lineWidth++;
                    }
                }
            }
            if (lineWidth > textWidth)
            {
                textWidth = lineWidth;
            }
            if (textWidth > 0)
            {
                textWidth -= charSpacing();
            }
        }
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int transform)
    {
        drawFrameImpl(g, frame, x, y, transform);
    }

    final void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int transform)
    {
        int i = animStarts[anim] + step;
        int frame = (formatFlags & 0x200000) != 0 ? animFrames[i] : animFrameBytes[i] & 0xff;
        int dx = animOffsetXAt(i);
        int dy = animOffsetYAt(i);
        int flags = animFlags[i] & 0xf;
        if ((transform & 1) != 0)
        {
            flags = flipHorizontal[flags & 7] | flags & ~7;
            dx = -dx;
        }
        if ((transform & 2) != 0)
        {
            flags = flipVertical[flags & 7] | flags & ~7;
            dy = -dy;
        }
        if ((transform & 4) != 0)
        {
            flags = flipTranspose[flags & 7] | flags & ~7;
            if ((ScreenContext.effectMask & 0x10000) == 0)
            {
                int tmp = dx;
                dx = -dy;
                dy = tmp;
            }
        }
        if ((ScreenContext.effectMask & 0x2000) != 0 && ScreenContext.effectParams[13][5] == 0)
        {
            int sw = ScreenContext.scaleXPercent();
            int sh = ScreenContext.scaleYPercent();
            dx = sw * dx / 100;
            dy = sh * dy / 100;
        }
        drawFrame(g, frame, x + dx, y + dy, flags);
    }

    final void drawScaled(Graphics g, int unused, int step, int x, int y, int unused2, int percent)
    {
        ScreenContext.enableEffect(13, false);
        ScreenContext.setEffectAmount(percent);
        drawAnimFrame(g, 4, step, x, y, 0);
        ScreenContext.disableEffect(13, false);
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor)
    {
        drawStringLine(g, text, x, y, anchor, true);
    }

    final void drawWrapped(Graphics g, String text, short lines[], int x, int y, int first, int count, int anchor, int maxChars)
    {
        drawWrappedLines(g, text, lines, x, y, first, count, anchor, maxChars, false);
    }

    final void drawWrappedLines(Graphics g, String text, short lines[], int x, int y, int first, int count, int anchor, int maxChars, boolean reverse)
    {
        short lineCount = lines[0];
        if (count == -1)
        {
            count = lineCount;
        }
        if (first + count > lineCount)
        {
            count = lineCount - first;
        }
        int totalHeight = lineHeightAt(lines, 0);
        for (int i = first + 1; i < count; i++)
        {
            totalHeight += lineHeightAt(lines, i) + scaledLineSpacing();
        }
        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= totalHeight;
        } else
        if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= totalHeight >> 1;
        }
        savedTextLayer = currentLayer;
        boolean savedBold = boldOn;
        boolean savedUnderline = underlineOn;
        if (maxChars >= 0)
        {
            int base = first > 0 ? lineEnd(lines, first - 1) : 0;
            textLimit = base + maxChars;
        }
        int clipTop = ScreenContext.clipY(g, true);
        int clipBottom = clipTop + ScreenContext.clipHeight(g, true);
        int minY = clipTop - totalHeight;
        int maxY = clipBottom + totalHeight;
        int drawn = 0;
        if (reverse)
        {
            for (int line = lineCount - 1; line >= first && drawn <= count - 1; line--, drawn++)
            {
                textStart = line > 0 ? lineEnd(lines, line - 1) : 0;
                textEnd = lineEnd(lines, line);
                if (textStart < text.length() && text.charAt(textStart) == '\n')
                {
                    textStart++;
                }
                int lineX = x;
                int lineY = y;
                y += scaledLineSpacing() + lineHeightAt(lines, line);
                if (lineY >= minY)
                {
                    if (lineY > maxY)
                    {
                        break;
                    }
                    if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
                    {
                        if (textScale >= 0)
                        {
                            if ((anchor & Graphics.RIGHT) != 0)
                            {
                                lineX = x - (lineWidth(lines, line) * textScale >> 8);
                            } else
                            if ((anchor & Graphics.HCENTER) != 0)
                            {
                                lineX = x - (lineWidth(lines, line) * textScale >> 9);
                            }
                        } else
                        if ((anchor & Graphics.RIGHT) != 0)
                        {
                            lineX = x - lineWidth(lines, line);
                        } else
                        if ((anchor & Graphics.HCENTER) != 0)
                        {
                            lineX = x - (lineWidth(lines, line) >> 1);
                        }
                    }
                    int style = lineStyle(lines, line);
                    boldOn = (style & 0x1000) != 0;
                    underlineOn = (style & 0x2000) != 0;
                    setLayer(style & 0xfff);
                    drawStringLine(g, text, lineX, lineY, 0, false);
                }
            }
        } else
        {
            for (; first < lineCount && drawn <= count - 1; first++, drawn++)
            {
                textStart = first > 0 ? lineEnd(lines, first - 1) : 0;
                textEnd = lineEnd(lines, first);
                if (textStart < text.length() && text.charAt(textStart) == '\n')
                {
                    textStart++;
                }
                y += first == 0 ? lineHeightAt(lines, first) - lineHeight : scaledLineSpacing() + lineHeightAt(lines, first);
                int lineX = x;
                int lineY = y;
                if (lineY >= minY)
                {
                    if (lineY > maxY)
                    {
                        break;
                    }
                    if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) != 0)
                    {
                        if (textScale >= 0)
                        {
                            if ((anchor & Graphics.RIGHT) != 0)
                            {
                                lineX = x - (lineWidth(lines, first) * textScale >> 8);
                            } else
                            if ((anchor & Graphics.HCENTER) != 0)
                            {
                                lineX = x - (lineWidth(lines, first) * textScale >> 9);
                            }
                        } else
                        if ((anchor & Graphics.RIGHT) != 0)
                        {
                            lineX = x - lineWidth(lines, first);
                        } else
                        if ((anchor & Graphics.HCENTER) != 0)
                        {
                            lineX = x - (lineWidth(lines, first) >> 1);
                        }
                    }
                    int style = lineStyle(lines, first);
                    boldOn = (style & 0x1000) != 0;
                    underlineOn = (style & 0x2000) != 0;
                    setLayer(style & 0xfff);
                    drawStringLine(g, text, lineX, lineY, 0, false);
                }
            }
        }
        textStart = -1;
        textEnd = -1;
        textLimit = -1;
        currentLayer = savedTextLayer;
        boldOn = savedBold;
        underlineOn = savedUnderline;
    }

    final void releaseSource(boolean unused)
    {
        sourceData = null;
        pixelData = null;
        tileData = null;
        tileDataOffsets = null;
        if (needsGc)
        {
            System.gc();
        }
    }

    final void load(byte data[], int unused)
    {
        if (data != null)
        {
            try
            {
                if (needsGc)
                {
                    System.gc();
                }
                int pos = 2;
                formatFlags = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                pos += 4;
                if ((formatFlags & 0x400000) != 0)
                {
                    formatFlags2 = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                    pos += 4;
                }
                tileCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (tileCount > 0)
                {
                    if ((formatFlags & 0x20) != 0)
                    {
                        tileOriginX = new short[tileCount];
                        tileOriginY = new short[tileCount];
                    } else
                    if ((formatFlags & 2) != 0)
                    {
                        tileOriginXBytes = new byte[tileCount];
                        tileOriginYBytes = new byte[tileCount];
                    }
                    tileWidths = new short[tileCount];
                    tileHeights = new short[tileCount];
                    int shapeCount = 0;
                    int paramTotal = 0;
                    short params[][] = null;
                    if ((formatFlags & 4) != 0)
                    {
                        tilePalettes = new byte[tileCount];
                    }
                    boolean hasColor = false;
                    boolean hasOrigin = false;
                    boolean hasSize = false;
                    for (int tile = 0; tile < tileCount; tile++)
                    {
                        boolean hasArc = false;
                        boolean hasPoints = false;
                        boolean hasGradient = false;
                        int kind = data[pos] & 0xff;
                        if (kind == 0)
                        {
                            pos++;
                            hasColor = false;
                            hasOrigin = true;
                            hasSize = true;
                            if ((formatFlags & 4) != 0)
                            {
                                tilePalettes[tile] = data[pos++];
                            }
                        } else
                        if (kind == 255)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 1;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                        } else
                        if (kind == 254)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 2;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                        } else
                        if (kind == 253)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 5;
                            hasColor = false;
                            hasOrigin = false;
                            hasSize = true;
                        } else
                        if (kind == 252)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 3;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasArc = true;
                        } else
                        if (kind == 251)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 4;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasArc = true;
                        } else
                        if (kind == 250)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 6;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = false;
                            hasPoints = true;
                        } else
                        if (kind == 249)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 7;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = false;
                            hasPoints = true;
                        } else
                        if (kind == 248)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 8;
                            hasColor = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasPoints = false;
                        } else
                        if (kind == 247)
                        {
                            pos++;
                            allocShapes(tileCount);
                            tileKinds[tile] = 9;
                            hasColor = true;
                            hasGradient = true;
                            hasOrigin = false;
                            hasSize = true;
                            hasPoints = false;
                        }
                        if (hasColor)
                        {
                            shapeColors[tile] = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                        }
                        if (hasGradient)
                        {
                            if (params == null)
                            {
                                params = new short[tileCount][];
                            }
                            short gradient[] = new short[3];
                            int value = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                            pos += 4;
                            gradient[0] = (short)value;
                            gradient[1] = (short)(value >> 16);
                            gradient[2] = data[pos++];
                            params[tile] = gradient;
                            shapeCount++;
                            paramTotal += 3;
                        }
                        if (hasOrigin)
                        {
                            if ((formatFlags & 0x20) != 0)
                            {
                                tileOriginX[tile] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                tileOriginY[tile] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                                pos += 4;
                            } else
                            if ((formatFlags & 2) != 0)
                            {
                                tileOriginXBytes[tile] = data[pos++];
                                tileOriginYBytes[tile] = data[pos++];
                            }
                        }
                        if (hasSize)
                        {
                            if ((formatFlags & 0x10) == 0)
                            {
                                tileWidths[tile] = (short)(data[pos++] & 0xff);
                                tileHeights[tile] = (short)(data[pos++] & 0xff);
                            } else
                            {
                                tileWidths[tile] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                tileHeights[tile] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                                pos += 4;
                            }
                        }
                        if (hasArc)
                        {
                            if (params == null)
                            {
                                params = new short[tileCount][];
                            }
                            short arc[] = new short[2];
                            arc[0] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            arc[1] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                            pos += 4;
                            params[tile] = arc;
                            shapeCount++;
                            paramTotal += 2;
                        }
                        if (hasPoints)
                        {
                            if (params == null)
                            {
                                params = new short[tileCount][];
                            }
                            short points[] = new short[4];
                            points[0] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            points[1] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                            points[2] = (short)((data[pos + 4] & 0xff) + ((data[pos + 5] & 0xff) << 8));
                            points[3] = (short)((data[pos + 6] & 0xff) + ((data[pos + 7] & 0xff) << 8));
                            pos += 8;
                            params[tile] = points;
                            shapeCount++;
                            paramTotal += 4;
                        }
                    }
                    if (shapeCount > 0)
                    {
                        shapeParams = new short[paramTotal];
                        shapeParamIndex = new short[shapeCount << 1];
                        int shape = 0;
                        short next = 0;
                        for (short tile = 0; tile < tileCount; tile++)
                        {
                            int size;
                            if (tileKinds[tile] != 3 && tileKinds[tile] != 4)
                            {
                                if (tileKinds[tile] != 6 && tileKinds[tile] != 7)
                                {
                                    if (tileKinds[tile] == 9)
                                    {
                                        size = 3;
                                    } else
                                    {
                                        size = -1;
                                    }
                                } else
                                {
                                    size = 4;
                                }
                            } else
                            {
                                size = 2;
                            }
                            if (size > 0)
                            {
                                shapeParamIndex[shape << 1] = tile;
                                shapeParamIndex[(shape << 1) + 1] = next;
                                for (int i = 0; i < size; i++)
                                {
                                    shapeParams[next] = params[tile][i];
                                    next++;
                                }
                                params[tile] = null;
                                shape++;
                            }
                        }
                    }
                }
                short elementCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (elementCount > 0)
                {
                    if ((formatFlags & 0x100000) != 0)
                    {
                        elementTiles = new short[elementCount];
                    } else
                    {
                        elementTileBytes = new byte[elementCount];
                    }
                    elementX = new short[elementCount];
                    elementY = new short[elementCount];
                    elementFlags = new byte[elementCount];
                    if ((formatFlags & 0x4000) != 0)
                    {
                        elementLayers = new byte[elementCount];
                    }
                    for (int i = 0; i < elementCount; i++)
                    {
                        if ((formatFlags & 0x100000) != 0)
                        {
                            elementTiles[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else
                        {
                            elementTileBytes[i] = data[pos++];
                        }
                        if ((formatFlags & 0x400) != 0)
                        {
                            elementX[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            elementY[i] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                            pos += 4;
                        } else
                        {
                            elementX[i] = data[pos++];
                            elementY[i] = data[pos++];
                        }
                        if ((formatFlags & 0x4000) != 0)
                        {
                            elementLayers[i] = data[pos++];
                        }
                        elementFlags[i] = data[pos++];
                    }
                }
                if ((formatFlags & 0x8000) != 0)
                {
                    short boxCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                    pos += 2;
                    if ((formatFlags & 0x400) == 0)
                    {
                        hitBoxBytes = new byte[boxCount << 2];
                        System.arraycopy(data, pos, hitBoxBytes, 0, boxCount << 2);
                        pos += boxCount << 2;
                    } else
                    {
                        hitBoxes = new short[boxCount << 2];
                        int length = boxCount << 2;
                        for (int i = 0; i < length; i++)
                        {
                            hitBoxes[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        }
                    }
                }
                short frames = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (frames > 0)
                {
                    frameSizes = new byte[frames];
                    frameStarts = new short[frames];
                    if ((formatFlags & 0x8000) != 0)
                    {
                        hitBoxStarts = new short[frames + 1];
                    }
                    short boxTotal = 0;
                    for (int i = 0; i < frames; i++)
                    {
                        frameSizes[i] = data[pos++];
                        frameStarts[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if ((formatFlags & 0x8000) != 0 && (formatFlags & 0x8000) != 0)
                        {
                            hitBoxStarts[i] = boxTotal;
                            boxTotal += data[pos++];
                        }
                    }
                    if ((formatFlags & 0x8000) != 0)
                    {
                        hitBoxStarts[hitBoxStarts.length - 1] = boxTotal;
                    }
                    if ((formatFlags & 0x1000) == 0)
                    {
                        int length = frames << 2;
                        if ((formatFlags & 0x400) == 0)
                        {
                            frameBoundsBytes = new byte[length];
                            for (int i = 0; i < length; i++)
                            {
                                frameBoundsBytes[i] = data[pos++];
                            }
                        } else
                        {
                            frameBounds = new short[length];
                            for (int i = 0; i < length; i++)
                            {
                                frameBounds[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                pos += 2;
                            }
                        }
                    }
                }
                short stepCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (stepCount > 0)
                {
                    if ((formatFlags & 0x200000) != 0)
                    {
                        animFrames = new short[stepCount];
                    } else
                    {
                        animFrameBytes = new byte[stepCount];
                    }
                    animDurations = new byte[stepCount];
                    if ((formatFlags & 0x40000) != 0)
                    {
                        animOffsetX = new short[stepCount];
                        animOffsetY = new short[stepCount];
                    } else
                    {
                        animOffsetXBytes = new byte[stepCount];
                        animOffsetYBytes = new byte[stepCount];
                    }
                    animFlags = new byte[stepCount];
                    for (int i = 0; i < stepCount; i++)
                    {
                        if ((formatFlags & 0x200000) != 0)
                        {
                            animFrames[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            pos += 2;
                        } else
                        {
                            animFrameBytes[i] = data[pos++];
                        }
                        animDurations[i] = data[pos++];
                        if ((formatFlags & 0x40000) != 0)
                        {
                            animOffsetX[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            animOffsetY[i] = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                            pos += 4;
                        } else
                        {
                            animOffsetXBytes[i] = data[pos++];
                            animOffsetYBytes[i] = data[pos++];
                        }
                        animFlags[i] = data[pos++];
                    }
                }
                short animCount = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                pos += 2;
                if (animCount > 0)
                {
                    animLengths = new byte[animCount];
                    animStarts = new short[animCount];
                    for (int i = 0; i < animCount; i++)
                    {
                        animLengths[i] = data[pos++];
                        animStarts[i] = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                    }
                }
                if (tileCount <= 0)
                {
                    if (needsGc)
                    {
                        System.gc();
                    }
                } else
                {
                    if ((formatFlags & 0x1000000) != 0 && ((formatFlags & 0x1000000) != 0 && pos < data.length))
                    {
                        short format = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        byte paletteCount = 1;
                        if ((formatFlags & 0x40000000) != 0)
                        {
                            paletteCount = data[pos++];
                        }
                        if (paletteSizes == null)
                        {
                            paletteSizes = new int[paletteCount];
                        }
                        for (int p = 0; p < paletteCount; p++)
                        {
                            layerCount = data[pos++] & 0xff;
                            int size = data[pos++] & 0xff;
                            if (size == 0)
                            {
                                size = 256;
                            }
                            paletteSizes[p] = size;
                            allocPalettes(paletteCount);
                            pos = decodeLayer(pos, data, format, size, p);
                        }
                        packingMode = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        if (packingMode == -22976 || packingMode == -24281 || packingMode == -23978 || packingMode == -23198)
                        {
                            hasAlpha = true;
                            hasTransparency = true;
                        }
                        if (packingMode == 25840 || packingMode == -22976)
                        {
                            if (indexMasks == null)
                            {
                                indexMasks = new int[paletteCount];
                                bitShifts = new int[paletteCount];
                            }
                            for (int p = 0; p < paletteCount; p++)
                            {
                                int bits = paletteSizes[p] - 1;
                                indexMasks[p] = 1;
                                bitShifts[p] = 0;
                                while (bits != 0)
                                {
                                    bits >>= 1;
                                    indexMasks[p] <<= 1;
                                    bitShifts[p]++;
                                }
                                indexMasks[p]--;
                            }
                        }
                        if (tileCount > 0)
                        {
                            tileDataOffsets = new int[tileCount];
                            int total = 0;
                            int dataStart = pos;
                            for (int t = 0; t < tileCount; t++)
                            {
                                int length;
                                if ((formatFlags & 0x80) != 0)
                                {
                                    length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    pos += 4;
                                } else
                                {
                                    length = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                tileDataOffsets[t] = total;
                                total += length;
                                pos += length;
                            }
                            pos = dataStart;
                            tileData = new byte[total];
                            for (int t = 0; t < tileCount; t++)
                            {
                                int length;
                                if ((formatFlags & 0x80) != 0)
                                {
                                    length = (data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8) + ((data[pos + 2] & 0xff) << 16) + ((data[pos + 3] & 0xff) << 24);
                                    pos += 4;
                                } else
                                {
                                    length = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                                    pos += 2;
                                }
                                System.arraycopy(data, pos, tileData, tileDataOffset(t), length);
                                pos += length;
                            }
                        }
                    }
                    if ((formatFlags & 0x400000) != 0 && (formatFlags2 & 0x100000) != 0)
                    {
                        short format = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        packingMode = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                        pos += 2;
                        paletteFrameCount = data[pos++];
                        if (paletteSizes == null)
                        {
                            paletteSizes = new int[paletteFrameCount];
                        }
                        layerData = new byte[paletteFrameCount][];
                        for (int p = 0; p < paletteFrameCount; p++)
                        {
                            layerCount = data[pos++] & 0xff;
                            int size = data[pos++] & 0xff;
                            if (size == 0)
                            {
                                size = 256;
                            }
                            paletteSizes[p] = size;
                            allocPalettes(paletteFrameCount);
                            pos = decodeLayer(pos, data, format, size, p);
                        }
                        if (packingMode == 25840 || packingMode == -22976)
                        {
                            if (indexMasks == null)
                            {
                                indexMasks = new int[paletteFrameCount];
                                bitShifts = new int[paletteFrameCount];
                            }
                            for (int p = 0; p < paletteFrameCount; p++)
                            {
                                int bits = paletteSizes[p] - 1;
                                indexMasks[p] = 1;
                                bitShifts[p] = 0;
                                while (bits != 0)
                                {
                                    bits >>= 1;
                                    indexMasks[p] <<= 1;
                                    bitShifts[p]++;
                                }
                                indexMasks[p]--;
                            }
                        }
                        for (int p = 0; p < paletteFrameCount; p++)
                        {
                            short width = (short)((data[pos] & 0xff) + ((data[pos + 1] & 0xff) << 8));
                            short height = (short)((data[pos + 2] & 0xff) + ((data[pos + 3] & 0xff) << 8));
                            int length = (data[pos + 4] & 0xff) + ((data[pos + 5] & 0xff) << 8) + ((data[pos + 6] & 0xff) << 16) + ((data[pos + 7] & 0xff) << 24);
                            pos += 8;
                            int layers = layerCount;
                            if (cellImages == null)
                            {
                                cellImages = new PixelImage[layers][];
                            }
                            for (int layer = 0; layer < layers; layer++)
                            {
                                setLayer(layer);
                                if (cellImages[layer] == null)
                                {
                                    cellImages[layer] = new PixelImage[tileCount];
                                }
                                if (decodeTile(p, data, pos, width, height))
                                {
                                    cellImages[layer][p] = PixelImage.createFromRgb(pixelBuffer, width, height, true);
                                }
                            }
                            if (discardPackedData)
                            {
                                pos += length;
                            } else
                            if ((formatFlags & 0x40000000) != 0)
                            {
                                layerData[p] = new byte[length];
                                System.arraycopy(data, pos, layerData[p], 0, length);
                                pos += length;
                            } else
                            {
                                tileData = new byte[length];
                                System.arraycopy(data, pos, tileData, 0, length);
                                pos += length;
                            }
                        }
                        setLayer(0);
                        formatFlags |= 0x20000000;
                    }
                    activeRemap = -1;
                    if ((formatFlags2 & 0x20000) != 0)
                    {
                        short groupCount = ScreenContext.readShort(data, pos);
                        pos += 2;
                        remapGroups = new short[groupCount][];
                        if ((formatFlags2 & 0x40000) != 0)
                        {
                            if ((formatFlags2 & 0x80000) != 0)
                            {
                                remapOffsets = new short[groupCount][];
                            } else
                            {
                                remapOffsetBytes = new byte[groupCount][];
                            }
                        }
                        for (int group = 0; group < groupCount; group++)
                        {
                            if (remapGroups[group] == null)
                            {
                                remapGroups[group] = new short[tileCount];
                                for (int i = 0; i < tileCount; i++)
                                {
                                    remapGroups[group][i] = (short)i;
                                }
                            }
                            if ((formatFlags2 & 0x40000) != 0)
                            {
                                if ((formatFlags2 & 0x80000) != 0)
                                {
                                    remapOffsets[group] = new short[tileCount << 1];
                                } else
                                {
                                    remapOffsetBytes[group] = new byte[tileCount << 1];
                                }
                            }
                            short entries = ScreenContext.readShort(data, pos);
                            pos += 2;
                            for (int e = 0; e < entries; e++)
                            {
                                short from = ScreenContext.readShort(data, pos);
                                pos += 2;
                                short to = ScreenContext.readShort(data, pos);
                                pos += 2;
                                remapGroups[group][from] = to;
                                if ((formatFlags2 & 0x40000) != 0)
                                {
                                    if ((formatFlags2 & 0x80000) != 0)
                                    {
                                        short dx = ScreenContext.readShort(data, pos);
                                        pos += 2;
                                        short dy = ScreenContext.readShort(data, pos);
                                        pos += 2;
                                        remapOffsets[group][from << 1] = dx;
                                        remapOffsets[group][(from << 1) + 1] = dy;
                                    } else
                                    {
                                        remapOffsetBytes[group][from << 1] = data[pos++];
                                        remapOffsetBytes[group][(from << 1) + 1] = data[pos++];
                                    }
                                }
                            }
                        }
                    } else
                    {
                        remapGroups = new short[16][];
                    }
                    if ((formatFlags & 0x1000) != 0)
                    {
                        int count = frameCount();
                        if (count > 0)
                        {
                            int out = 0;
                            if ((formatFlags & 0x400) == 0 && (renderMode & 4) == 0)
                            {
                                frameBoundsBytes = new byte[count << 2];
                                for (int frame = 0; frame < count; frame++)
                                {
                                    computeBounds(scratchRect, frame, 0, 0, 0, false);
                                    frameBoundsBytes[out++] = (byte)scratchRect[0];
                                    frameBoundsBytes[out++] = (byte)scratchRect[1];
                                    frameBoundsBytes[out++] = (byte)(scratchRect[2] - scratchRect[0]);
                                    frameBoundsBytes[out++] = (byte)(scratchRect[3] - scratchRect[1]);
                                }
                            } else
                            {
                                frameBounds = new short[count << 2];
                                for (int frame = 0; frame < count; frame++)
                                {
                                    computeBounds(scratchRect, frame, 0, 0, 0, false);
                                    frameBounds[out++] = (short)scratchRect[0];
                                    frameBounds[out++] = (short)scratchRect[1];
                                    frameBounds[out++] = (short)(scratchRect[2] - scratchRect[0]);
                                    frameBounds[out++] = (short)(scratchRect[3] - scratchRect[1]);
                                }
                            }
                        }
                    } else
                    if ((renderMode & 4) != 0)
                    {
                        renderMode &= ~4;
                    }
                    if (needsGc)
                    {
                        System.gc();
                    }
                }
            }
            catch (Exception ex)
            {
            }
        }
    }

    final void getFrameBounds(int out[], int frame, int x, int y, int unused)
    {
        computeBounds(out, frame, x, y, 0, false, false);
    }

    final void getAnimBounds(int out[], int anim, int step, int unused, int unused2, int transform)
    {
        boundsLeft = Integer.MAX_VALUE;
        boundsTop = Integer.MAX_VALUE;
        boundsRight = Integer.MIN_VALUE;
        boundsBottom = Integer.MIN_VALUE;
        measuring = 1;
        drawAnimFrame(null, anim, step, 0, 0, transform);
        measuring = 0;
        out[0] = boundsLeft;
        out[1] = boundsTop;
        out[2] = boundsRight;
        out[3] = boundsBottom;
    }

    final void buildGlyphMap(short table[])
    {
        glyphBucketCount = table[0];
        glyphBuckets = new short[glyphBucketCount][];
        int pos = 1;
        for (int i = 0; i < glyphBucketCount; i++)
        {
            glyphBuckets[i] = new short[2];
            glyphBuckets[i][0] = table[pos++];
            glyphBuckets[i][1] = table[pos++];
        }
        while (pos < table.length)
        {
            short bucket = table[pos++];
            short extra = table[pos++];
            short entries[] = new short[(extra << 1) + 2];
            entries[0] = glyphBuckets[bucket][0];
            entries[1] = glyphBuckets[bucket][1];
            for (int i = 0; i < extra; i++)
            {
                entries[(i << 1) + 2] = table[pos++];
                entries[(i << 1) + 3] = table[pos++];
            }
            glyphBuckets[bucket] = entries;
        }
        baselineOffset = -glyphMetric(0, 0);
        int descent = glyphMetric(0, 1);
        lineHeight = baselineOffset + descent;
        lineSpacing = glyphMetric(0, 2) - glyphMetric(0, 1);
        spaceWidth = glyphWidthRaw(glyphIndex(32), 0);
    }

    final boolean hasLayerPixels(int layer)
    {
        return layer < 0 ? false : cellPixels == null ? false : layer >= cellPixels.length ? false : cellPixels[layer] != null;
    }

    // Each line takes four entries: end index, width, height and style; entry 0 holds the line count.
    final short[] wrapText(String text, int maxWidth, boolean breakAnywhere)
    {
        if (textLineBuffer == null)
        {
            textLineBuffer = new short[4000];
        }
        int length = text.length();
        short lineWidth = 0;
        short out = 1;
        int maxHeight = lineHeight;
        short breakPos = 0;
        boolean breakBold = boldOn;
        boolean breakUnderline = underlineOn;
        int breakLayer = currentLayer;
        boolean canBreak = false;
        short widthSinceBreak = 0;
        boolean bold = boldOn;
        boolean underline = underlineOn;
        int layer = currentLayer;
        int style = layer & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
        for (int i = 0; i < length; i++)
        {
            char ch = text.charAt(i);
            int advance = glyphWidth(glyphIndex(ch));
            glyphIndex(ch);
            int height = textLineHeight();
            if (maxHeight < height)
            {
                maxHeight = height;
            }
            if (ch != ' ' && ch != hiddenChar)
            {
                if (ch == '\\')
                {
                    i++;
                    char code = text.charAt(i);
                    if (code == '^')
                    {
                        bold = !bold;
                    } else
                    if (code == '_')
                    {
                        underline = !underline;
                    } else
                    {
                        int digit = (code & 0xff) - 48;
                        if (digit < layerCount)
                        {
                            layer = digit;
                        }
                    }
                } else
                if (ch == '\n')
                {
                    textLineBuffer[out++] = (short)i;
                    textLineBuffer[out++] = lineWidth;
                    textLineBuffer[out++] = (short)maxHeight;
                    breakPos = (short)i;
                    lineWidth = 0;
                    widthSinceBreak = 0;
                    maxHeight = lineHeight;
                    textLineBuffer[out++] = (short)style;
                    style = layer & 0xfff | (bold ? 4096 : 0) | (underline ? 8192 : 0);
                } else
                {
                    if (ch < ' ')
                    {
                        if (ch == '\u0001')
                        {
                            i++;
                            continue;
                        }
                        if (ch != '\u0002')
                        {
                            continue;
                        }
                        i++;
                    }
                    int step = advance + charSpacing();
                    if (bold)
                    {
                        step++;
                    }
                    widthSinceBreak += step;
                    lineWidth += step;
                    if (lineWidth > maxWidth)
                    {
                        boolean breakHere = breakAnywhere || !canBreak;
                        if (breakHere)
                        {
                            lineWidth -= step;
                            breakPos = (short)(i - 1);
                        }
                        canBreak = false;
                        for (int j = breakPos; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == '\n' || text.charAt(j) == hiddenChar); j--)
                        {
                            if (text.charAt(j) == ' ')
                            {
                                lineWidth -= spaceAdvance();
                            }
                        }
                        if (breakHere)
                        {
                            breakBold = bold;
                            breakUnderline = underline;
                            breakLayer = layer;
                            widthSinceBreak = 0;
                        }
                        if (text.charAt(breakPos) != '\n')
                        {
                            textLineBuffer[out++] = (short)(breakPos + 1);
                            textLineBuffer[out++] = (short)(lineWidth - widthSinceBreak);
                            textLineBuffer[out++] = (short)maxHeight;
                        }
                        textLineBuffer[out++] = (short)style;
                        underline = breakUnderline;
                        layer = breakLayer;
                        style = breakLayer & 0xfff | (breakBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                        lineWidth = 0;
                        maxHeight = lineHeight;
                        i = breakPos;
                        bold = breakBold;
                    }
                }
            } else
            {
                if (ch == ' ')
                {
                    lineWidth += spaceAdvance();
                }
                breakPos = (short)i;
                breakBold = bold;
                canBreak = true;
                widthSinceBreak = 0;
                breakUnderline = underline;
                breakLayer = layer;
                if (lineWidth > maxWidth && !breakAnywhere)
                {
                    canBreak = false;
                    for (int j = breakPos; j >= 0 && (text.charAt(j) == ' ' || text.charAt(j) == hiddenChar); j--)
                    {
                        if (text.charAt(j) == ' ')
                        {
                            lineWidth -= spaceAdvance();
                        }
                    }
                    for (; breakPos < length && (text.charAt(breakPos) == ' ' || text.charAt(breakPos) == hiddenChar); breakPos++)
                    {
                    }
                    breakPos = (short)(breakPos - 1);
                    i = breakPos;
                    bold = breakBold;
                    textLineBuffer[out++] = (short)(breakPos + 1);
                    textLineBuffer[out++] = lineWidth;
                    textLineBuffer[out++] = (short)maxHeight;
                    textLineBuffer[out++] = (short)style;
                    underline = breakUnderline;
                    layer = breakLayer;
                    style = breakLayer & 0xfff | (breakBold ? 4096 : 0) | (breakUnderline ? 8192 : 0);
                    lineWidth = 0;
                    maxHeight = lineHeight;
                }
            }
        }
        textLineBuffer[out++] = (short)length;
        textLineBuffer[out++] = lineWidth;
        textLineBuffer[out++] = (short)maxHeight;
        textLineBuffer[out] = (short)style;
        textLineBuffer[0] = (short)((out + 1) / 4);
        return textLineBuffer;
    }

    final int scaledLineSpacing()
    {
        return textScale >= 0 ? lineSpacing * textScale >> 8 : lineSpacing;
    }

    final int frameSize(int frame)
    {
        return frameSizes[frame] & 0xff;
    }

    final int animFlagsAt(int anim, int step)
    {
        return animFlags[animStarts[anim] + step] & 0xf;
    }

    public final void createEffectCache()
    {
        cellCache = new PixelImage[layerCount][tileCount];
        cellKeys = new int[layerCount][tileCount];
    }

    final void setPaletteAlpha(int layer, int alpha)
    {
        boolean alphaFlag = hasAlpha;
        boolean transparency = hasTransparency;
        // The colours now carry alpha, so the tiles are drawn blended, as mergeAlphaLayer's are.
        hasAlpha = true;
        hasTransparency = true;
        int colors[] = getColors(0, layer);
        int length = colors.length;
        if (transparency)
        {
            for (int i = length - 1; i >= 0; i--)
            {
                colors[i] = ((colors[i] >>> 24) * alpha >> 8 & 0xff) << 24 | colors[i] & 0xffffff;
            }
        } else
        if (alphaFlag)
        {
            int alphaBits = (alpha & 0xff) << 24;
            for (int i = length - 1; i >= 0; i--)
            {
                if ((colors[i] & 0xffffff) != 0xff00ff && colors[i] >> 24 != 0)
                {
                    colors[i] = alphaBits | colors[i] & 0xffffff;
                }
            }
        } else
        {
            int alphaBits = (alpha & 0xff) << 24;
            for (int i = length - 1; i >= 0; i--)
            {
                colors[i] = alphaBits | colors[i] & 0xffffff;
            }
        }
    }

    final void drawFrameImpl(Graphics g, int frame, int x, int y, int transform)
    {
        drawDepth++;
        int size = frameSize(frame);
        if (size > 0)
        {
            for (int i = 0; i < size; i++)
            {
                int element = elementIndex(frame, i);
                int flags = elementFlagsAt(element);
                int tile = elementTile(element);
                if ((formatFlags & 0x4000) != 0 && (renderMode & 0x10) == 0)
                {
                    currentLayer = elementLayers[element] & 0xff;
                }
                int baseTile = tile;
                short offsetX = 0;
                short offsetY = 0;
                if (activeRemap >= 0)
                {
                    if ((formatFlags2 & 0x40000) != 0)
                    {
                        if ((formatFlags2 & 0x80000) != 0)
                        {
                            offsetX = remapOffsets[activeRemap][tile << 1];
                            offsetY = remapOffsets[activeRemap][(tile << 1) + 1];
                        } else
                        {
                            offsetX = remapOffsetBytes[activeRemap][tile << 1];
                            offsetY = remapOffsetBytes[activeRemap][(tile << 1) + 1];
                        }
                    }
                    tile = remapGroups[activeRemap][tile];
                }
                int width = tileWidths[tile] & 0xffff;
                int height = tileHeights[tile] & 0xffff;
                int origWidth = width;
                int origHeight = height;
                int dx = offsetX + elementX[element];
                int dy = offsetY + elementY[element];
                if ((flags & 4) != 0)
                {
                    int tmp = width;
                    width = height;
                    height = tmp;
                }
                if ((transform & 1) != 0)
                {
                    flags = flipHorizontal[flags & 7] | flags & ~7;
                    dx = -dx - width;
                }
                if ((transform & 2) != 0)
                {
                    flags = flipVertical[flags & 7] | flags & ~7;
                    dy = -dy - height;
                }
                if ((transform & 4) != 0)
                {
                    flags = flipTranspose[flags & 7] | flags & ~7;
                    if ((ScreenContext.effectMask & 0x10000) == 0)
                    {
                        int tmp = dx;
                        dx = -dy - height;
                        dy = tmp;
                    }
                }
                if ((ScreenContext.effectMask & 0x40000) != 0 && measuring != 1)
                {
                    if (ScreenContext.effectParams[18][6] % ScreenContext.rotationPeriod != 0)
                    {
                        ScreenContext.effectParams[18][7] = -dx;
                        ScreenContext.effectParams[18][8] = -dy;
                    }
                    if (ScreenContext.effectParams[18][5] == 0)
                    {
                        int fw = ScreenContext.zoomXPercent();
                        int fh = ScreenContext.zoomYPercent();
                        dx = fw * dx / 100;
                        dy = fh * dy / 100;
                    }
                } else
                if ((ScreenContext.effectMask & 0x2000) != 0 && measuring != 1 && ScreenContext.effectParams[13][5] == 0)
                {
                    int sw = ScreenContext.scaleXPercent();
                    int sh = ScreenContext.scaleYPercent();
                    if (ScreenContext.effectParams[13][6] % ScreenContext.rotationPeriod != 0)
                    {
                        ScreenContext.effectParams[16][1] = -dx;
                        ScreenContext.effectParams[16][2] = -dy;
                    }
                    dx = sw * dx / 100;
                    dy = sh * dy / 100;
                }
                if ((ScreenContext.effectMask & 0x10000) != 0 && measuring != 1)
                {
                    ScreenContext.effectParams[16][1] = -dx;
                    ScreenContext.effectParams[16][2] = -dy;
                }
                drawTile(g, baseTile, x + dx, y + dy, flags & 0xf, origWidth, origHeight);
            }
        }
        drawDepth--;
    }

    final void drawTile(Graphics g, int tile, int x, int y, int transform, int width, int height)
    {
        scratchRect[0] = width;
        scratchRect[1] = height;
        drawCell(g, tile, x, y, transform, scratchRect);
    }

    final void usePixelArrays(boolean unused)
    {
        renderMode |= 1;
    }

    final boolean hasLayerImages(int layer)
    {
        return layer < 0 ? false : cellImages == null ? false : layer >= cellImages.length ? false : cellImages[layer] != null;
    }

    final int scaledLineHeight()
    {
        return textScale >= 0 ? lineHeight * textScale >> 8 : lineHeight;
    }

    final int frameWidth(int frame)
    {
        return (formatFlags & 0x400) == 0 && (renderMode & 4) == 0 ? frameBoundsBytes[(frame << 2) + 2] & 0xff : frameBounds[(frame << 2) + 2] & 0xffff;
    }

    final int animOffsetX(int anim, int step)
    {
        return animOffsetXAt(animStarts[anim] + step);
    }

    public final void releaseEffectCache()
    {
        for (int layer = 0; layer < layerCount; layer++)
        {
            for (int tile = 0; tile < tileCount; tile++)
            {
                cellCache[layer][tile] = null;
            }
            cellKeys[layer] = null;
            cellCache[layer] = null;
        }
        overlayCells = null;
        cachedKeys = null;
        cellCache = null;
        cellKeys = null;
    }

    final void releaseLayer(int layer, int unused)
    {
        if ((renderMode & 1) != 0)
        {
            if (cellPixels != null && layer < cellPixels.length)
            {
                cellPixels[layer] = null;
            }
        } else
        if (cellImages != null && layer < cellImages.length)
        {
            cellImages[layer] = null;
        }
    }

    final int spaceAdvance()
    {
        return textScale >= 0 ? spaceWidth * textScale >> 8 : spaceWidth;
    }

    final int frameHeight(int frame)
    {
        return (formatFlags & 0x400) == 0 && (renderMode & 4) == 0 ? frameBoundsBytes[(frame << 2) + 3] & 0xff : frameBounds[(frame << 2) + 3] & 0xffff;
    }

    final int animOffsetY(int anim, int step)
    {
        return animOffsetYAt(animStarts[anim] + step);
    }

    public final void clearEffectCache()
    {
        for (int layer = 0; layer < layerCount; layer++)
        {
            for (int tile = 0; tile < tileCount; tile++)
            {
                cellCache[layer][tile] = null;
                cellKeys[layer][tile] = 0;
            }
        }
    }

    final void setCacheBank(int activeBank)
    {
        this.activeBank = activeBank;
        if ((renderMode & 1) != 0)
        {
            if (cellPixels == null)
            {
                cellPixels = new int[layerCount][][];
                for (int layer = 0; layer < layerCount; layer++)
                {
                    cellPixels[layer] = new int[tileCount][];
                }
            }
        } else
        if (cellImages == null)
        {
            cellImages = new PixelImage[layerCount][];
            for (int layer = 0; layer < layerCount; layer++)
            {
                cellImages[layer] = new PixelImage[tileCount];
            }
        }
    }

    final int textLineHeight()
    {
        return textScale >= 0 ? lineHeight * textScale >> 8 : lineHeight;
    }

    final int frameLeft(int frame)
    {
        return (formatFlags & 0x400) == 0 && (renderMode & 4) == 0 ? frameBoundsBytes[frame << 2] : frameBounds[frame << 2];
    }

    final int glyphMetric(int unused, int i)
    {
        int element = frameStarts[0] + i;
        return elementY[element];
    }

    final void setLayer(int layer)
    {
        if (layer < layerCount && layer >= 0)
        {
            currentLayer = layer;
        }
    }

    final int getLayer()
    {
        return currentLayer;
    }

    final int frameTop(int frame)
    {
        return (formatFlags & 0x400) == 0 && (renderMode & 4) == 0 ? frameBoundsBytes[(frame << 2) + 1] : frameBounds[(frame << 2) + 1];
    }

    final int animFrameAt(int anim, int step)
    {
        int i = animStarts[anim] + step;
        return (formatFlags & 0x200000) != 0 ? animFrames[i] : animFrameBytes[i] & 0xff;
    }

    // Takes the alpha of each colour from the red channel of the last layer.
    final void mergeAlphaLayer(int layer)
    {
        int alphaLayer = layerCount - 1;
        hasAlpha = true;
        hasTransparency = true;
        int colors[] = getColors(0, layer);
        int alphaColors[] = getColors(0, alphaLayer);
        for (int i = 0; i < colors.length; i++)
        {
            if ((colors[i] & 0xffffff) != 0xff00ff && colors[i] >> 24 != 0)
            {
                colors[i] &= 0xffffff;
                colors[i] |= (alphaColors[i] & 0xff0000) << 8;
            }
        }
    }

    final int hitBoxCount(int frame)
    {
        return hitBoxStarts != null ? hitBoxStarts[frame + 1] - hitBoxStarts[frame] : 0;
    }

    final int glyphIndex(int ch)
    {
        short glyph;
        if (glyphBuckets == null)
        {
            glyph = 0;
        } else
        {
            int bucket = ch % glyphBucketCount;
            if (glyphBuckets[bucket][0] == ch)
            {
                glyph = glyphBuckets[bucket][1];
            } else
            {
                int i = 2;
                int length = glyphBuckets[bucket].length;
                for (; i < length && glyphBuckets[bucket][i] != ch; i += 2)
                {
                }
                glyph = i >= length ? 1 : glyphBuckets[bucket][i + 1];
            }
        }
        return glyph;
    }

}
