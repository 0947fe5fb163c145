/*
 * Loads one map resource into per-cell tile and collision-flag layers plus counted record
 * sections, then draws and queries it. paint turns the 16.16 scroll position into map pixels and
 * draws tiles either straight to the target or, when buffering is on, through a viewport-sized
 * image reused as a wrapping ring so only newly uncovered strips are redrawn. Collision queries
 * test collisionFlags bytes against a caller's bit mask, and off-map cells read as 1. findPath
 * runs A* in tile coordinates over a 16x16 window, using arrays that initPathfinder allocates once
 * after loading. The loading constructor, setTileImage and setViewport should come before paint.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{
  /**
   * One unsigned tile number per cell, row-major, so cell (x, y) is at y * mapWidth + x; drawTiles
   * turns each number into a source square of tileImage.
   */
  private byte[] tileLayer;
  /**
   * One flag byte per cell, indexed like tileLayer. Bit 0 is the bit isWalkable tests; other bits
   * are only reached through caller masks.
   */
  private byte[] collisionFlags = null;
  /**
   * Six shorts per sprite record; slot 0 of each record is already translated through
   * SEQUENCE_TABLE_D at load time.
   */
  private short[] sprites;
  /**
   * Four shorts per frame record; slot 0 is translated through SEQUENCE_TABLE_A at load time.
   */
  private short[] frames;
  private short[] zones = null;
  /**
   * One array per point set, each holding x, y short pairs back to back.
   */
  private short[][] points = null;
  /**
   * Eleven shorts per area: slots 0-1 are tile values times 16, slots 2-3 are (tile + 1) times 16,
   * slots 4-9 are raw shorts and slot 10 is left at 0.
   */
  private short[] areas;
  private AnimationGroup[] groups;
  /**
   * Screen rectangle the map is drawn into; paint and the buffer composition place the map's
   * scroll position at (viewX, viewY).
   */
  private int viewX;
  private int viewY;
  private int viewWidth;
  private int viewHeight;
  // scroll position in 16.16 fixed point
  private int scrollX;
  private int scrollY;
  private Image tileImage;
  /**
   * Set at the end of loadMap so a second load on the same instance returns false without reading.
   */
  private boolean loaded;
  private int mapWidth;
  private int mapHeight;
  /**
   * Set to 16 by loadMap; toPixel, toTile and drawTiles assume the same 16-pixel size with fixed
   * shifts and masks.
   */
  private int tileSize;
  /**
   * Viewport-sized image holding the visible map as a ring whose top-left map pixel sits at
   * (offsetX, offsetY).
   */
  private Image buffer;
  private Graphics bufferGraphics;
  private boolean buffered;
  /**
   * Forces drawScrolled to redraw the whole buffer on its next call instead of only the uncovered
   * strips.
   */
  private boolean dirty;
  /**
   * Whole-pixel scroll position that the buffer contents currently match.
   */
  private int lastX;
  private int lastY;
  /**
   * Ring origin inside the buffer, kept between 0 and the viewport size; buffer pixel (offsetX,
   * offsetY) shows the map pixel at (lastX, lastY).
   */
  private int offsetX;
  private int offsetY;
  /**
   * Start and goal cells of the current findPath call, in map tile coordinates.
   */
  private int srcX;
  private int srcY;
  private int dstX;
  private int dstY;
  /**
   * Up to ten x, y tile pairs in twenty ints; computeHeuristic adds a cost to cells that match
   * them.
   */
  private int[] waypoints;
  private int waypointCount;
  // top-left cell of the 16x16 search window used by the pathfinder
  private int originX;
  private int originY;
  /**
   * Map cell indices (x + y * mapWidth) waiting to be expanded; 256 slots, one per cell of the
   * 16x16 window.
   */
  private int[] openList;
  private int openCount;
  private int[] closedList;
  private int closedCount;
  /**
   * Indexed [localX][localY] inside the window; each entry packs the parent's window-local
   * coordinates as localX + localY * mapWidth, or -1 for none.
   */
  private int[][] parents;
  /**
   * Per-cell total of costs and heuristics, which findBestOpen ranks.
   */
  private int[][] scores;
  /**
   * Path cost from the start: 10 per orthogonal step and 15 per diagonal step.
   */
  private int[][] costs;
  private int[][] heuristics;
  /**
   * Path cells as map cell indices, written goal first while walking parents back.
   */
  private int[] pathBuffer;
  private int pathLength;
  
  public final int getViewX()
  {
    return this.viewX;
  }
  
  public final int getViewY()
  {
    return this.viewY;
  }
  
  public final int getViewWidth()
  {
    return this.viewWidth;
  }
  
  public final int getViewHeight()
  {
    return this.viewHeight;
  }
  
  public void setScrollX(int scrollX)
  {
    this.scrollX = scrollX;
  }
  
  public void setScrollY(int scrollY)
  {
    this.scrollY = scrollY;
  }
  
  public final int getScrollX()
  {
    return this.scrollX;
  }
  
  public final int getScrollY()
  {
    return this.scrollY;
  }
  
  public final int getMapWidth()
  {
    return this.mapWidth;
  }
  
  public final int getMapHeight()
  {
    return this.mapHeight;
  }
  
  public final int getTileSize()
  {
    return this.tileSize;
  }
  
  public final int toPixel(int tile)
  {
    // Shifting by 4 multiplies by the 16-pixel tile size: tile 3 gives pixel 48.
    return tile << 4;
  }
  
  public final int toTile(int pixel)
  {
    // Arithmetic shift floors, so pixel -1 gives tile -1 rather than 0.
    return pixel >> 4;
  }
  
  public final int getCellIndex(int x, int y)
  {
    // Row-major index, or -1 for any cell off the map; with mapWidth 20, cell (3, 2) gives 43.
    return ((x < 0) || (x >= this.mapWidth) || (y < 0) || (y >= this.mapHeight)) ? -1 : this.mapWidth * y + x;
  }
  
  public void setTileImage(Image image)
  {
    this.tileImage = image;
  }
  
  public final int getAreaCount()
  {
    // Each area record takes 11 shorts; loadMap shows the slot layout.
    return this.areas != null ? this.areas.length / 11 : 0;
  }
  
  public final short[] getAreas()
  {
    return this.areas;
  }
  
  public final int getFlagsAt(int x, int y)
  {
    return getFlags(getCellIndex(x, y));
  }
  
  public final int getFlags(int index)
  {
    // Any index outside the layer, including the -1 from getCellIndex, reads as flags 1, so
    // off-map cells fail isWalkable and match any mask containing bit 0.
    return (index >= 0) && (index < this.mapWidth * this.mapHeight) ? this.collisionFlags[index] : 1;
  }
  
  public final int getSpriteCount()
  {
    return this.sprites != null ? this.sprites.length / 6 : 0;
  }
  
  public final short[] getSprites()
  {
    return this.sprites;
  }
  
  public final int getFrameCount()
  {
    // Shifting by 2 divides by the four shorts per frame record.
    return this.frames != null ? this.frames.length >> 2 : 0;
  }
  
  public final short[] getFrames()
  {
    return this.frames;
  }
  
  public final int getZoneCount()
  {
    return this.zones != null ? this.zones.length / 7 : 0;
  }
  
  public final short[] getZones()
  {
    return this.zones;
  }
  
  public final int getPointCount(int set)
  {
    // Each set stores x, y pairs, so the point count is half the array length; set must be below
    // the number of sets read by loadMap.
    return this.points[set].length >> 1;
  }
  
  public final int getPointX(int set, int point)
  {
    // Point p has its x at index 2p and its y at 2p + 1.
    return this.points[set][(point << 1) + 0];
  }
  
  public final int getPointY(int set, int point)
  {
    return this.points[set][(point << 1) + 1];
  }
  
  public void clearWaypoints()
  {
    this.waypointCount = 0;
  }
  
  /**
   * Holds at most ten pairs and ignores later calls. The array comes from initPathfinder, so this
   * needs a loaded map. Order matters: computeHeuristic treats the first waypoint differently from
   * the rest.
   */
  public void addWaypoint(int x, int y)
  {
    if (this.waypointCount < 10)
    {
      int offset = this.waypointCount << 1;
      this.waypoints[(offset + 0)] = x;
      this.waypoints[(offset + 1)] = y;
      this.waypointCount += 1;
    }
  }
  
  /**
   * Leaves every layer null; only the other constructor calls loadMap, so this instance holds no
   * map data.
   */
  public TileMap()
  {
    this.sprites = null;
    this.tileImage = null;
    this.loaded = false;
    this.viewX = (this.viewY = this.viewWidth = this.viewHeight = 0);
    this.scrollX = (this.scrollY = 0);
  }
  
  /**
   * Reads the map synchronously; a null image skips setTileImage, so one must be set before paint
   * draws tiles.
   */
  public TileMap(int mapId, Image image)
  {
    this.sprites = null;
    this.tileImage = null;
    this.loaded = false;
    this.viewX = (this.viewY = this.viewWidth = this.viewHeight = 0);
    this.scrollX = (this.scrollY = 0);
    loadMap(mapId);
    if (image != null) {
      setTileImage(image);
    }
  }
  
  /**
   * Only a buffered map with a changed size gets a new image; a moved viewport of the same size
   * keeps its buffer because ring offsets are relative to the viewport.
   */
  public void setViewport(int x, int y, int width, int height)
  {
    if ((this.buffered) && ((this.viewWidth != width) || (this.viewHeight != height)))
    {
      this.buffer = null;
      this.buffer = Image.createImage(width, height);
      this.bufferGraphics = this.buffer.getGraphics();
      // The new image holds none of the old content, so the next drawScrolled must do a full
      // redraw.
      this.dirty = true;
    }
    this.viewX = x;
    this.viewY = y;
    this.viewWidth = width;
    this.viewHeight = height;
  }
  
  public void paint(Graphics g)
  {
    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();
    // Dropping the 16 fraction bits of the fixed-point scroll gives whole map pixels.
    int pixelX = this.scrollX >> 16;
    int pixelY = this.scrollY >> 16;
    if (this.buffered)
    {
      drawScrolled(g, pixelX, pixelY);
    }
    else
    {
      int x = clipX;
      int y = clipY;
      int width = clipWidth;
      int height = clipHeight;
      // Intersects the clip with the viewport. Example: clip 0..240 and view 10..230 move x to 10
      // and trim width from 240 to 220.
      if (x < this.viewX) {
        x = this.viewX;
      }
      if (y < this.viewY) {
        y = this.viewY;
      }
      if (x + width > this.viewX + this.viewWidth) {
        width -= x + width - (this.viewX + this.viewWidth);
      }
      if (y + height > this.viewY + this.viewHeight) {
        height -= y + height - (this.viewY + this.viewHeight);
      }
      // The map pixel under screen x is the scroll position plus the distance of x from viewX.
      drawTiles(g, pixelX + x - this.viewX, pixelY + y - this.viewY, x, y, width, height);
    }
    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }
  
  private boolean loadMap(int mapId)
  {
    // Garbage collection is forced around the large allocations below to free heap before each
    // array is created.
    System.gc();
    if (this.loaded) {
      return false;
    }
    InputStream stream = GameCanvas.getInstance().getFileSource().openResource(mapId);
    System.gc();
    DataInputStream in = new DataInputStream(stream);
    try
    {
      // Header: a skipped byte, width and height in cells, then two more skipped bytes.
      in.readUnsignedByte();
      int width = in.readUnsignedByte();
      int height = in.readUnsignedByte();
      in.readUnsignedByte();
      in.readUnsignedByte();
      this.tileSize = 16;
      this.mapWidth = width;
      this.mapHeight = height;
      System.gc();
      byte[] tiles = new byte[width * height];
      for (int i = 0; i < width * height; i++) {
        tiles[i] = in.readByte();
      }
      this.tileLayer = tiles;
      // Two bytes between the tile layer and the flag layer are read and discarded.
      in.readUnsignedByte();
      in.readUnsignedByte();
      System.gc();
      byte[] flags = new byte[width * height];
      for (int i = 0; i < width * height; i++) {
        flags[i] = in.readByte();
      }
      this.collisionFlags = flags;
      // After the two layers come counted sections in fixed order: sprites, frames, areas, zones,
      // point sets and animation groups; each count of 0 leaves that section's field as it was.
      int spriteCount = in.readUnsignedByte();
      if (spriteCount > 0)
      {
        short[] spriteData = new short[spriteCount * 6];
        for (int i = 0; i < spriteData.length; i++) {
          if (i % 6 == 0)
          {
            spriteData[i] = LookupTables.SEQUENCE_TABLE_D[in.readShort()];
          }
          else
          {
            spriteData[i] = in.readShort();
          }
        }
        this.sprites = spriteData;
      }
      // The frame count is a signed byte, so a stored count above 127 reads as negative and the
      // section is skipped.
      byte frameCount = in.readByte();
      if (frameCount > 0)
      {
        short[] frameData = new short[frameCount << 2];
        for (int i = 0; i < frameData.length; i++) {
          if (i % 4 == 0) {
            frameData[i] = LookupTables.SEQUENCE_TABLE_A[in.readShort()];
          } else {
            frameData[i] = in.readShort();
          }
        }
        this.frames = frameData;
      }
      int areaCount = in.readUnsignedByte();
      if (areaCount > 0)
      {
        System.gc();
        short[] areaData = new short[areaCount * 11];
        for (int i = 0; i < areaData.length; i++) {
          // readByte() + 1 << 4 parses as (b + 1) << 4. Example: bytes 2, 3, 5, 6 give 32, 48, 96,
          // 112, so slots 2-3 hold the far edge of the last tile.
          if (i % 11 < 2) {
            areaData[i] = ((short)(in.readByte() << 4));
          } else if (i % 11 < 4) {
            areaData[i] = ((short)(in.readByte() + 1 << 4));
          } else if (i % 11 < 10) {
            areaData[i] = in.readShort();
          }
        }
        this.areas = areaData;
      }
      int zoneCount = in.readUnsignedByte();
      if (zoneCount > 0)
      {
        short[] zoneData = new short[zoneCount * 7];
        for (int i = 0; i < zoneData.length; i++) {
          // Seven slots per zone, of which only six are read. Slot 4 starts at 0 and slot 5 is
          // translated through SEQUENCE_TABLE_C.
          if (i % 7 == 4) {
            zoneData[i] = 0;
          } else if (i % 7 == 5) {
            zoneData[i] = LookupTables.SEQUENCE_TABLE_C[in.readShort()];
          } else {
            zoneData[i] = in.readShort();
          }
        }
        this.zones = zoneData;
      }
      int pointSetCount = in.readUnsignedByte();
      if (pointSetCount > 0)
      {
        System.gc();
        this.points = new short[pointSetCount][];
        for (int set = 0; set < pointSetCount; set++)
        {
          // Each set starts with its own unsigned-byte point count, followed by that many x, y
          // short pairs.
          int pointCount = in.readUnsignedByte();
          System.gc();
          short[] pointData = new short[pointCount << 1];
          for (int i = 0; i < pointCount << 1; i++) {
            pointData[i] = in.readShort();
          }
          this.points[set] = pointData;
        }
      }
      int groupCount = in.readUnsignedByte();
      if (groupCount > 0)
      {
        this.groups = new AnimationGroup[groupCount];
        for (int group = 0; group < groupCount; group++)
        {
          this.groups[group] = new AnimationGroup();
          // A group's index is its position in the resource.
          this.groups[group].setIndex(group);
          // A frame record holds a resource index (via SEQUENCE_TABLE_C), a duration and two flag
          // bytes where any positive byte means true. Counted lists of rects, sprites, events and
          // links follow.
          int frameTotal = in.readUnsignedByte();
          this.groups[group].initFrames(frameTotal);
          for (int f = 0; f < frameTotal; f++)
          {
            AnimationFrame frame = new AnimationFrame();
            frame.setResourceId(LookupTables.SEQUENCE_TABLE_C[in.readShort()]);
            frame.setDuration(in.readShort());
            frame.setActive(in.readByte() > 0 ? true : false);
            frame.setRepeat(in.readByte() > 0 ? true : false);
            int rectCount = in.readUnsignedByte();
            frame.initRects(rectCount);
            int k;
            for (k = 0; k < rectCount; k++) {
              frame.addRect(in.readShort(), in.readShort(), in.readShort(), in.readShort());
            }
            int spriteTotal = in.readUnsignedByte();
            frame.initSprites(spriteTotal);
            for (k = 0; k < spriteTotal; k++)
            {
              short sequenceIndex = in.readShort();
              short x = in.readShort();
              short y = in.readShort();
              short targetX = in.readShort();
              short targetY = in.readShort();
              short speed = in.readShort();
              short delay = in.readShort();
              short layer = in.readShort();
              boolean mirrored = in.readBoolean();
              // The boolean is passed on as 1 or 0.
              frame.addSprite(LookupTables.SEQUENCE_TABLE_A[sequenceIndex], x, y, targetX, targetY, speed, delay, layer, mirrored ? 1 : 0);
            }
            int eventCount = in.readUnsignedByte();
            frame.initEvents(eventCount);
            for (k = 0; k < eventCount; k++) {
              // An event is an unsigned byte followed by four shorts and an int.
              frame.addEvent(in.readUnsignedByte(), in.readShort(), in.readShort(), in.readShort(), in.readShort(), in.readInt());
            }
            // The link count is a signed byte like the frame count.
            byte linkCount = in.readByte();
            frame.initLinks(linkCount);
            for (k = 0; k < linkCount; k++)
            {
              short sequenceIndex = in.readShort();
              short linkValue = in.readShort();
              frame.addLink(LookupTables.SEQUENCE_TABLE_B[sequenceIndex], linkValue);
            }
            this.groups[group].addFrame(frame);
          }
        }
      }
      stream.close();
      // Runs only when every section was read; an IOException skips it and the stream close, and
      // the method still marks the map loaded.
      initPathfinder();
    }
    catch (IOException e) {}
    System.gc();
    this.loaded = true;
    return true;
  }
  
  public AnimationGroup getGroup(int index)
  {
    return this.groups[index];
  }
  
  public final boolean isLineClear(int x1, int y1, int x2, int y2, int mask)
  {
    // A clear line is one where traceLine reports -1.
    return traceLine(x1, y1, x2, y2, mask) == -1;
  }
  
  // Walks in half-tile steps from (x2, y2) toward (x1, y1); returns the first blocking cell or -1.
  public final int traceLine(int x1, int y1, int x2, int y2, int mask)
  {
    // The coordinates are 16.16 fixed point; shifting by 19 gives half-tile (8 pixel) steps, and
    // the later >> 1 turns a step into a tile. Example: 40 pixels is 40 << 16, which gives step 5
    // and tile 2.
    int endX = x1 >> 19;
    int endY = y1 >> 19;
    int curX = x2 >> 19;
    int curY = y2 >> 19;
    int dy = endY - curY;
    int dx = endX - curX;
    int stepY;
    if (dy < 0)
    {
      dy = -dy;
      stepY = -1;
    }
    else
    {
      stepY = 1;
    }
    int stepX;
    if (dx < 0)
    {
      dx = -dx;
      stepX = -1;
    }
    else
    {
      stepX = 1;
    }
    // Bresenham stepping on doubled deltas keeps the error term in integers; the major axis moves
    // every iteration and the minor axis only when the error is not negative.
    int twoDy = dy << 1;
    int twoDx = dx << 1;
    if (twoDx > twoDy)
    {
      int error = twoDy - (twoDx >> 1);
      while (curX != endX)
      {
        if (error >= 0)
        {
          curY += stepY;
          error -= twoDx;
        }
        curX += stepX;
        error += twoDy;
        // The starting cell is never tested, while the end cell is tested on the last step.
        int index = getCellIndex(curX >> 1, curY >> 1);
        if ((index == -1) || ((this.collisionFlags[index] & mask) != 0)) {
          return index;
        }
      }
    }
    else
    {
      int error = twoDx - (twoDy >> 1);
      while (curY != endY)
      {
        if (error >= 0)
        {
          curX += stepX;
          error -= twoDy;
        }
        curY += stepY;
        error += twoDx;
        int index = getCellIndex(curX >> 1, curY >> 1);
        if ((index == -1) || ((this.collisionFlags[index] & mask) != 0)) {
          return index;
        }
      }
    }
    return -1;
  }
  
  public final boolean isInRange(int x1, int y1, int x2, int y2, int radius)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // Each axis is checked alone first so far-apart points are rejected before squaring. The edge
    // counts as inside: dx 3, dy 4, radius 5 gives 25 <= 25.
    if (Math.abs(dx) > radius) {
      return false;
    }
    if (Math.abs(dy) > radius) {
      return false;
    }
    return dx * dx + dy * dy <= radius * radius;
  }
  
  // Samples the rectangle's outline every half tile.
  public final boolean isRectBlocked(int x, int y, int width, int height, int mask)
  {
    // Takes pixel coordinates. right and bottom lie one pixel past the box, so those samples fall
    // just outside it.
    int right = x + width;
    int bottom = y + height;
    int size = getTileSize();
    // Samples 8 pixels apart on 16-pixel tiles put at least one sample in every tile the outline
    // crosses; the interior is not sampled.
    int step = size >> 1;
    int pos;
    // Top edge left to right, right edge downward, bottom edge right to left, then left edge
    // upward; each loop stops short of the corner that the next loop starts on.
    for (pos = x; pos < right; pos += step) {
      if ((getFlagsAt(pos / size, y / size) & mask) != 0) {
        return true;
      }
    }
    for (pos = y; pos < bottom; pos += step) {
      if ((getFlagsAt(right / size, pos / size) & mask) != 0) {
        return true;
      }
    }
    for (pos = right; pos > x; pos -= step) {
      if ((getFlagsAt(pos / size, bottom / size) & mask) != 0) {
        return true;
      }
    }
    for (pos = bottom; pos > y; pos -= step) {
      if ((getFlagsAt(x / size, pos / size) & mask) != 0) {
        return true;
      }
    }
    return false;
  }
  
  // Moves a box from (startX, startY) toward (targetX, targetY); result receives the last free
  // position.
  public boolean sweepCollision(int[] result, int targetX, int targetY, int startX, int startY, int boxX, int boxY, int width, int height, int mask)
  {
    // Positions are 16.16 fixed point; the walk moves one whole pixel at a time, and (boxX, boxY)
    // offsets the tested box from that pixel.
    int endX = targetX >> 16;
    int endY = targetY >> 16;
    int curX = startX >> 16;
    int curY = startY >> 16;
    int dy = endY - curY;
    int dx = endX - curX;
    int stepY;
    if (dy < 0)
    {
      dy = -dy;
      stepY = -1;
    }
    else
    {
      stepY = 1;
    }
    int stepX;
    if (dx < 0)
    {
      dx = -dx;
      stepX = -1;
    }
    else
    {
      stepX = 1;
    }
    // result starts at the start pixel, so a box already blocked at the start returns true with
    // result unchanged.
    result[0] = (curX << 16);
    result[1] = (curY << 16);
    if (isRectBlocked(curX + boxX, curY + boxY, width, height, mask)) {
      return true;
    }
    int twoDy = dy << 1;
    int twoDx = dx << 1;
    if (twoDx > twoDy)
    {
      int error = twoDy - (twoDx >> 1);
      // No movement on the major axis means nothing more to test.
      if (curX == endX) {
        return false;
      }
      // The first step is taken before the loop, so each loop pass tests the current pixel,
      // records it only if free, and then steps.
      if (error >= 0)
      {
        curY += stepY;
        error -= twoDx;
      }
      curX += stepX;
      error += twoDy;
      // The loop ends on reaching the target pixel without testing it. Example: a 3-pixel move
      // along x tests and records start + 1 and start + 2.
      while (curX != endX)
      {
        if (isRectBlocked(curX + boxX, curY + boxY, width, height, mask)) {
          return true;
        }
        result[0] = (curX << 16);
        result[1] = (curY << 16);
        if (error >= 0)
        {
          curY += stepY;
          error -= twoDx;
        }
        curX += stepX;
        error += twoDy;
      }
    }
    else
    {
      int error = twoDx - (twoDy >> 1);
      if (curY == endY) {
        return false;
      }
      if (error >= 0)
      {
        curX += stepX;
        error -= twoDy;
      }
      curY += stepY;
      error += twoDx;
      while (curY != endY)
      {
        if (isRectBlocked(curX + boxX, curY + boxY, width, height, mask)) {
          return true;
        }
        result[0] = (curX << 16);
        result[1] = (curY << 16);
        if (error >= 0)
        {
          curX += stepX;
          error -= twoDy;
        }
        curY += stepY;
        error += twoDx;
      }
    }
    return false;
  }
  
  // Returns one of eight directions (0 = right, counting clockwise) or -1 for no movement.
  public final int getDirection(int x1, int y1, int x2, int y2)
  {
    // Screen y grows downward, so direction 2 is down and 6 is up.
    int dx = x2 - x1;
    int dy = y2 - y1;
    if ((dx == 0) && (dy == 0)) {
      return -1;
    }
    if (dy == 0)
    {
      if (dx < 0) {
        return 4;
      }
      return 0;
    }
    if (dx == 0)
    {
      if (dy < 0) {
        return 6;
      }
      return 2;
    }
    // In each diagonal quadrant the doubled comparisons split at slopes of 1/2 and 2. Example: dx
    // 3, dy -3 passes neither test and gives 7; dx 5, dy -1 gives 0.
    if ((dx < 0) && (dy < 0))
    {
      if (2 * dy > dx) {
        return 4;
      }
      if (2 * dx > dy) {
        return 6;
      }
      return 5;
    }
    if ((dx > 0) && (dy < 0))
    {
      if (-(2 * dy) < dx) {
        return 0;
      }
      if (2 * dx < -dy) {
        return 6;
      }
      return 7;
    }
    if ((dx > 0) && (dy > 0))
    {
      if (2 * dy < dx) {
        return 0;
      }
      if (2 * dx < dy) {
        return 2;
      }
      return 1;
    }
    if ((dx < 0) && (dy > 0))
    {
      if (2 * dy < -dx) {
        return 4;
      }
      if (-(2 * dx) < dy) {
        return 2;
      }
      return 3;
    }
    return -1;
  }
  
  public final int getNextStep(int x, int y, int mask)
  {
    int targetX = x;
    int targetY = y;
    // Only the four orthogonal neighbours are checked. The break leaves just the inner loop, so a
    // matching right cell wins, then up, then down, then left; no match returns -1 from
    // getDirection.
    for (int dx = -1; dx < 2; dx++) {
      for (int dy = -1; dy < 2; dy++)
      {
        if ((dx != 0) || (dy != 0))
        {
          if ((dx == 0) || (dy == 0))
          {
            int flags = getFlagsAt(x + dx, y + dy);
            if ((flags & mask) != 0)
            {
              targetX = x + dx;
              targetY = y + dy;
              break;
            }
          }
        }
      }
    }
    return getDirection(x, y, targetX, targetY);
  }
  
  public final int getNextStepAt(int pixelX, int pixelY, int mask)
  {
    // Converts pixels to tiles before searching.
    return getNextStep(toTile(pixelX), toTile(pixelY), mask);
  }
  
  public final boolean areAdjacentIndices(int index1, int index2)
  {
    // Splits each index back into x and y; with mapWidth 20, index 43 becomes (3, 2).
    return areAdjacent(index1 % this.mapWidth, index1 / this.mapWidth, index2 % this.mapWidth, index2 / this.mapWidth);
  }
  
  public final boolean areAdjacent(int x1, int y1, int x2, int y2)
  {
    int dx = x2 - x1;
    int dy = y2 - y1;
    // True within one cell on both axes, so diagonal neighbours and the same cell also count.
    return (dx > -2) && (dx < 2) && (dy > -2) && (dy < 2);
  }
  
  // The tile image holds eight 16x16 tiles per row.
  private void drawTiles(Graphics g, int pixelX, int pixelY, int dstX, int dstY, int width, int height)
  {
    // The area is split into a partial first column, whole 16-pixel columns and a partial last
    // column, and the same for rows. Example: pixelX 37 and width 50 give offX 5, firstWidth 11,
    // two full columns and lastWidth 7.
    int fullColumns = 0;
    int lastWidth = 0;
    int size = 16;
    int offX = pixelX & 0xF;
    int offY = pixelY & 0xF;
    int firstWidth = 0;
    if (offX > 0) {
      firstWidth = 16 - offX;
    }
    int firstHeight = 0;
    if (offY > 0) {
      firstHeight = 16 - offY;
    }
    int fullRows = 0;
    int lastHeight = 0;
    // A width smaller than the first partial tile clips that tile and draws no further columns.
    if (firstWidth > width)
    {
      firstWidth = width;
    }
    else
    {
      int rest = width - firstWidth;
      fullColumns = rest >> 4;
      lastWidth = rest & 0xF;
    }
    if (firstHeight > height)
    {
      firstHeight = height;
    }
    else
    {
      int rest = height - firstHeight;
      fullRows = rest >> 4;
      lastHeight = rest & 0xF;
    }
    // Map cell holding pixel (pixelX, pixelY); later cells on the same row are read by
    // incrementing index.
    int index = (pixelY >> 4) * this.mapWidth + (pixelX >> 4);
    int rowStart = index;
    int x = dstX;
    int y = dstY;
    int lastIndex = this.tileLayer.length - 1;
    byte[] tiles = this.tileLayer;
    Image image = this.tileImage;
    if (firstHeight > 0)
    {
      if (firstWidth > 0)
      {
        if (index >= 0)
        {
          // An index past the end of the layer stops the whole draw.
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          // The tile image has eight tiles per row: column tile & 7, row tile >> 3, both times 16.
          // Tile 11 comes from (48, 16). Anchor 20 is TOP | LEFT.
          g.drawRegion(image, ((tile & 0x7) << 4) + offX, (tile >> 3 << 4) + offY, firstWidth, firstHeight, 0, x, y, 20);
        }
        x += firstWidth;
      }
      for (int col = 0; col < fullColumns; col++)
      {
        if (index >= 0)
        {
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          g.drawRegion(image, (tile & 0x7) << 4, (tile >> 3 << 4) + offY, size, firstHeight, 0, x, y, 20);
        }
        x += size;
      }
      if ((lastWidth > 0) && (index >= 0))
      {
        if (index > lastIndex) {
          return;
        }
        int tile = tiles[(index++)] & 0xFF;
        g.drawRegion(image, (tile & 0x7) << 4, (tile >> 3 << 4) + offY, lastWidth, firstHeight, 0, x, y, 20);
      }
      y += firstHeight;
      // The next row restarts one map row below this row's first cell.
      rowStart += this.mapWidth;
      index = rowStart;
    }
    for (int row = 0; row < fullRows; row++)
    {
      int rowX = dstX;
      if (firstWidth > 0)
      {
        if (index >= 0)
        {
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          // Rows below the first start at the top of the tile, so only the x offset applies.
          g.drawRegion(image, ((tile & 0x7) << 4) + offX, tile >> 3 << 4, firstWidth, size, 0, rowX, y, 20);
        }
        rowX += firstWidth;
      }
      for (int col = 0; col < fullColumns; col++)
      {
        if (index >= 0)
        {
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          g.drawRegion(image, (tile & 0x7) << 4, tile >> 3 << 4, size, size, 0, rowX, y, 20);
        }
        rowX += size;
      }
      if ((lastWidth > 0) && (index >= 0))
      {
        if (index > lastIndex) {
          return;
        }
        int tile = tiles[(index++)] & 0xFF;
        g.drawRegion(image, (tile & 0x7) << 4, tile >> 3 << 4, lastWidth, size, 0, rowX, y, 20);
      }
      y += size;
      rowStart += this.mapWidth;
      index = rowStart;
    }
    if (lastHeight > 0)
    {
      int rowX = dstX;
      if (firstWidth > 0)
      {
        if (index >= 0)
        {
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          g.drawRegion(image, ((tile & 0x7) << 4) + offX, tile >> 3 << 4, firstWidth, lastHeight, 0, rowX, y, 20);
        }
        rowX += firstWidth;
      }
      for (int col = 0; col < fullColumns; col++)
      {
        if (index >= 0)
        {
          if (index > lastIndex) {
            return;
          }
          int tile = tiles[(index++)] & 0xFF;
          g.drawRegion(image, (tile & 0x7) << 4, tile >> 3 << 4, size, lastHeight, 0, rowX, y, 20);
        }
        rowX += size;
      }
      if ((lastWidth > 0) && (index >= 0))
      {
        if (index > lastIndex) {
          return;
        }
        int tile = tiles[(index++)] & 0xFF;
        g.drawRegion(image, (tile & 0x7) << 4, tile >> 3 << 4, lastWidth, lastHeight, 0, rowX, y, 20);
      }
    }
  }
  
  public void setBuffered(boolean enabled)
  {
    if ((enabled) && (!this.buffered))
    {
      // With no viewport size yet there is no buffer; a later setViewport with a new size creates
      // one because the size changes from 0.
      if ((this.viewWidth > 0) && (this.viewHeight > 0))
      {
        this.buffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.bufferGraphics = this.buffer.getGraphics();
      }
      this.dirty = true;
      // The ring starts at the current whole-pixel scroll with offsets at 0, and dirty makes the
      // first draw fill the whole buffer.
      this.lastX = (this.scrollX >> 16);
      this.lastY = (this.scrollY >> 16);
      this.offsetX = (this.offsetY = 0);
      this.buffered = true;
    }
    else if ((!enabled) && (this.buffered))
    {
      this.buffer = null;
      this.buffered = false;
    }
  }
  
  // The buffer is used as a wrapping ring: only the strips uncovered by scrolling are redrawn.
  private void drawScrolled(Graphics g, int pixelX, int pixelY)
  {
    int dx = pixelX - this.lastX;
    int dy = pixelY - this.lastY;
    // A full redraw happens when dirty or when a move exceeds the viewport on either axis;
    // otherwise only uncovered strips are drawn into the ring.
    if ((!this.dirty) && (Math.abs(dx) <= this.viewWidth) && (Math.abs(dy) <= this.viewHeight))
    {
      int newOffsetX = this.offsetX + dx;
      if (dx > 0)
      {
        // Scrolling right reuses the dx columns that left the view on the left for the new columns
        // on the right. The horizontal pass still uses lastY because offsetY still matches the old
        // vertical position.
        int stripX = pixelX + this.viewWidth - dx;
        // A strip running past the buffer's right edge is split and wraps to x 0. Example:
        // viewWidth 176, offsetX 170, dx 10 draw 6 columns at 170..175 and 4 at 0..3, and offsetX
        // becomes 4.
        if (newOffsetX > this.viewWidth)
        {
          // Every strip is drawn in two pieces because the ring also wraps vertically at offsetY:
          // buffer rows from offsetY down, then rows 0 to offsetY.
          drawTiles(this.bufferGraphics, stripX, this.lastY, this.offsetX, this.offsetY, this.viewWidth - this.offsetX, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, stripX, this.lastY + this.viewHeight - this.offsetY, this.offsetX, 0, this.viewWidth - this.offsetX, this.offsetY);
          int wrapX = stripX + (this.viewWidth - this.offsetX);
          drawTiles(this.bufferGraphics, wrapX, this.lastY, 0, this.offsetY, newOffsetX - this.viewWidth, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, wrapX, this.lastY + this.viewHeight - this.offsetY, 0, 0, newOffsetX - this.viewWidth, this.offsetY);
          newOffsetX -= this.viewWidth;
        }
        else
        {
          drawTiles(this.bufferGraphics, stripX, this.lastY, this.offsetX, this.offsetY, dx, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, stripX, this.lastY + this.viewHeight - this.offsetY, this.offsetX, 0, dx, this.offsetY);
        }
      }
      else if (dx < 0) {
        // Scrolling left fills the columns just before offsetX with the newly uncovered map
        // pixels, wrapping to the buffer's right edge when offsetX would go below 0.
        if (newOffsetX < 0)
        {
          int stripX = this.lastX - this.offsetX;
          drawTiles(this.bufferGraphics, stripX, this.lastY, 0, this.offsetY, this.offsetX, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, stripX, this.lastY + this.viewHeight - this.offsetY, 0, 0, this.offsetX, this.offsetY);
          int wrapX = stripX + newOffsetX;
          drawTiles(this.bufferGraphics, wrapX, this.lastY, this.viewWidth + newOffsetX, this.offsetY, -newOffsetX, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, wrapX, this.lastY + this.viewHeight - this.offsetY, this.viewWidth + newOffsetX, 0, -newOffsetX, this.offsetY);
          newOffsetX = this.viewWidth + newOffsetX;
        }
        else
        {
          drawTiles(this.bufferGraphics, pixelX, this.lastY, newOffsetX, this.offsetY, -dx, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, pixelX, this.lastY + this.viewHeight - this.offsetY, newOffsetX, 0, -dx, this.offsetY);
        }
      }
      this.offsetX = newOffsetX;
      // The vertical pass runs after offsetX is updated and uses the new pixelX, so its strips
      // line up with the columns just written.
      int newOffsetY = this.offsetY + dy;
      if (dy > 0)
      {
        int stripY = pixelY + this.viewHeight - dy;
        // Same wrap rule as for x: the part past the bottom edge is drawn from buffer row 0.
        if (newOffsetY > this.viewHeight)
        {
          drawTiles(this.bufferGraphics, pixelX, stripY, this.offsetX, this.offsetY, this.viewWidth - this.offsetX, this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, stripY, 0, this.offsetY, this.offsetX, this.viewHeight - this.offsetY);
          int wrapY = stripY + (this.viewHeight - this.offsetY);
          drawTiles(this.bufferGraphics, pixelX, wrapY, this.offsetX, 0, this.viewWidth - this.offsetX, newOffsetY - this.viewHeight);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, wrapY, 0, 0, this.offsetX, newOffsetY - this.viewHeight);
          newOffsetY -= this.viewHeight;
        }
        else
        {
          drawTiles(this.bufferGraphics, pixelX, stripY, this.offsetX, this.offsetY, this.viewWidth - this.offsetX, dy);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, stripY, 0, this.offsetY, this.offsetX, dy);
        }
      }
      else if (dy < 0) {
        if (newOffsetY < 0)
        {
          int stripY = this.lastY - this.offsetY;
          drawTiles(this.bufferGraphics, pixelX, stripY, this.offsetX, 0, this.viewWidth - this.offsetX, this.offsetY);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, stripY, 0, 0, this.offsetX, this.offsetY);
          int wrapY = stripY + newOffsetY;
          drawTiles(this.bufferGraphics, pixelX, wrapY, this.offsetX, this.viewHeight + newOffsetY, this.viewWidth - this.offsetX, -newOffsetY);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, wrapY, 0, this.viewHeight + newOffsetY, this.offsetX, -newOffsetY);
          newOffsetY = this.viewHeight + newOffsetY;
        }
        else
        {
          drawTiles(this.bufferGraphics, pixelX, pixelY, this.offsetX, newOffsetY, this.viewWidth - this.offsetX, -dy);
          drawTiles(this.bufferGraphics, pixelX + this.viewWidth - this.offsetX, pixelY, 0, newOffsetY, this.offsetX, -dy);
        }
      }
      this.offsetY = newOffsetY;
      // The four quadrants are drawn so that buffer pixel (offsetX, offsetY) lands at (viewX,
      // viewY). Example: offsetX 4 in a 176-wide view shows buffer columns 4..175 first and 0..3
      // after them.
      int rightWidth = this.viewWidth - this.offsetX;
      int bottomHeight = this.viewHeight - this.offsetY;
      this.bufferGraphics.setClip(0, 0, this.viewWidth, this.viewHeight);
      g.drawRegion(this.buffer, this.offsetX, this.offsetY, rightWidth, bottomHeight, 0, this.viewX, this.viewY, 20);
      g.drawRegion(this.buffer, 0, this.offsetY, this.offsetX, bottomHeight, 0, this.viewX + rightWidth, this.viewY, 20);
      g.drawRegion(this.buffer, this.offsetX, 0, rightWidth, this.offsetY, 0, this.viewX, bottomHeight + this.viewY, 20);
      g.drawRegion(this.buffer, 0, 0, this.offsetX, this.offsetY, 0, this.viewX + rightWidth, bottomHeight + this.viewY, 20);
    }
    else
    {
      this.dirty = false;
      // A full redraw maps the buffer straight onto the viewport, so the ring origin goes back to
      // 0.
      drawTiles(this.bufferGraphics, pixelX, pixelY, 0, 0, this.viewWidth, this.viewHeight);
      this.offsetX = (this.offsetY = 0);
      g.drawImage(this.buffer, this.viewX, this.viewY, 20);
    }
    // Records the scroll the buffer now matches, which the next call subtracts from to get dx and
    // dy.
    this.lastX = pixelX;
    this.lastY = pixelY;
  }
  
  // A* search restricted to a 16x16 window centred between start and goal; returns x/y pairs.
  public int[] findPath(int fromX, int fromY, int toX, int toY)
  {
    int width = getMapWidth();
    resetSearch();
    this.srcX = fromX;
    this.srcY = fromY;
    this.dstX = toX;
    this.dstY = toY;
    // The window's top-left is the midpoint minus 8 cells. Example: from (10, 4) to (20, 6) gives
    // origin (7, -3), since -6 >> 1 is -3; cells outside x 7..22 and y -3..12 are never entered.
    this.originX = (fromX + toX - 16 >> 1);
    this.originY = (fromY + toY - 16 >> 1);
    addOpenCell(this.srcX, this.srcY);
    int found = 0;
    while (found == 0)
    {
      // The start cell is never scored, so its reset score of 0 makes it the first pick when it
      // lies inside the window.
      int best = findBestOpen();
      if (best == -1) {
        break;
      }
      int cellX = this.openList[best] % width;
      int cellY = this.openList[best] / width;
      // Covers the 3x3 block around the expanded cell; the cell itself is already open, and it can
      // never win isCheaper against its own cost.
      for (int nx = cellX - 1; nx <= cellX + 1; nx++) {
        for (int ny = cellY - 1; ny <= cellY + 1; ny++)
        {
          if (!isDiagonalBlocked(nx, ny, cellX, cellY))
          {
            if (!isExcluded(nx, ny)) {
              // A newly opened cell gets a parent, cost, heuristic and score. An already open cell
              // is reparented only when the route through this cell costs less, and its heuristic
              // stays as computed.
              if (addOpenCell(nx, ny))
              {
                setParent(nx, ny, cellX, cellY);
                updateCost(nx, ny);
                computeHeuristic(nx, ny);
                updateScore(nx, ny);
              }
              else if (isCheaper(nx, ny, cellX, cellY))
              {
                setParent(nx, ny, cellX, cellY);
                updateCost(nx, ny);
                updateScore(nx, ny);
              }
            }
          }
        }
      }
      moveToClosed(best);
      // The search ends only once the goal has been expanded, not when it is first opened.
      if ((cellX == this.dstX) && (cellY == this.dstY)) {
        found = 1;
      }
    }
    int prevX = -1;
    int prevY = -1;
    // The walk back runs in window-local coordinates. A goal outside the window or never reached,
    // with parent still -1, yields an empty array.
    int x = this.dstX - this.originX;
    int y = this.dstY - this.originY;
    // Stops at the start cell, so the start is not part of the result; the prevX/prevY check also
    // stops a cell that names itself as parent.
    while ((x >= 0) && (y >= 0) && (x < 16) && (y < 16) && ((x != this.srcX - this.originX) || (y != this.srcY - this.originY)) && ((prevX != x) || (prevY != y)))
    {
      int parent = this.parents[x][y];
      if (parent == -1) {
        break;
      }
      // Cells are stored as absolute map indices, goal first.
      this.pathBuffer[this.pathLength] = (x + this.originX + (y + this.originY) * width);
      this.pathLength += 1;
      prevX = x;
      prevY = y;
      x = parent % width;
      y = parent / width;
    }
    // Reversed into start-to-goal order as x, y tile pairs, beginning with the first step after
    // the start.
    int[] result = new int[this.pathLength << 1];
    for (int i = 0; i < this.pathLength; i++)
    {
      int src = this.pathLength - i - 1;
      result[((i << 1) + 0)] = (this.pathBuffer[src] % width);
      result[((i << 1) + 1)] = (this.pathBuffer[src] / width);
    }
    return result;
  }
  
  void initPathfinder()
  {
    // Allocates only on the first call, so a later call does not discard search state.
    if (this.openList != null) {
      return;
    }
    this.openList = new int[256];
    this.openCount = 0;
    this.closedList = new int[256];
    this.closedCount = 0;
    this.parents = new int[16][];
    for (int i = 0; i < this.parents.length; i++) {
      this.parents[i] = new int[16];
    }
    this.costs = new int[16][];
    for (int i = 0; i < this.costs.length; i++) {
      this.costs[i] = new int[16];
    }
    this.scores = new int[16][];
    for (int i = 0; i < this.scores.length; i++) {
      this.scores[i] = new int[16];
    }
    this.heuristics = new int[16][];
    for (int i = 0; i < this.heuristics.length; i++) {
      this.heuristics[i] = new int[16];
    }
    // A path holds at most one cell per cell of the window.
    this.pathBuffer = new int[256];
    this.pathLength = 0;
    this.waypointCount = 0;
    // Twenty ints hold the ten waypoint pairs addWaypoint accepts.
    this.waypoints = new int[20];
  }
  
  boolean addOpenCell(int x, int y)
  {
    // Linear duplicate check. A false return tells findPath the cell was already open; isExcluded
    // rejects closed cells first, so each cell enters the open list once per search.
    int cell = x + y * getMapWidth();
    for (int i = 0; i < this.openCount; i++) {
      if (this.openList[i] == cell) {
        return false;
      }
    }
    this.openList[this.openCount] = cell;
    this.openCount += 1;
    return true;
  }
  
  void moveToClosed(int slot)
  {
    this.closedList[this.closedCount] = this.openList[slot];
    this.closedCount += 1;
    // Later entries shift down one slot to keep the list packed, so open order, and with it
    // findBestOpen's tie-breaking, is kept.
    for (int i = slot; i < this.openCount - 1; i++) {
      this.openList[i] = this.openList[(i + 1)];
    }
    this.openCount -= 1;
  }
  
  void setParent(int x, int y, int parentX, int parentY)
  {
    int localX = x - this.originX;
    int localY = y - this.originY;
    // Cells outside the window are ignored, though isExcluded already keeps them out of findPath.
    if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16))
    {
      int width = getMapWidth();
      this.parents[localX][localY] = (parentX - this.originX + (parentY - this.originY) * width);
    }
  }
  
  void updateCost(int x, int y)
  {
    int width = getMapWidth();
    int localX = x - this.originX;
    int localY = y - this.originY;
    if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16))
    {
      // Decodes the packed parent back into window-local coordinates. Example: parent cost 20
      // gives 35 for a diagonal step and 30 for a straight one.
      int parentX = this.parents[localX][localY] % width;
      int parentY = this.parents[localX][localY] / width;
      if ((parentX >= 0) && (parentY >= 0) && (parentX < 16) && (parentY < 16))
      {
        int parentCost = this.costs[parentX][parentY];
        if ((parentX - localX != 0) && (parentY - localY != 0)) {
          this.costs[localX][localY] = (parentCost + 15);
        } else {
          this.costs[localX][localY] = (parentCost + 10);
        }
      }
    }
  }
  
  boolean isCheaper(int x, int y, int parentX, int parentY)
  {
    int localX = x - this.originX;
    int localY = y - this.originY;
    int localParentX = parentX - this.originX;
    int localParentY = parentY - this.originY;
    // Both cells must lie in the window. Only a strictly lower cost counts, so ties keep the first
    // parent found.
    if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16) && (localParentX >= 0) && (localParentY >= 0) && (localParentX < 16) && (localParentY < 16))
    {
      int currentCost = this.costs[localX][localY];
      int parentCost = this.costs[localParentX][localParentY];
      int newCost;
      if ((localParentX - localX != 0) && (localParentY - localY != 0)) {
        newCost = parentCost + 15;
      } else {
        newCost = parentCost + 10;
      }
      return newCost < currentCost;
    }
    return false;
  }
  
  void computeHeuristic(int x, int y)
  {
    // Manhattan distance times 10: 3 columns and 4 rows from the goal give 70.
    int dx = this.dstX - x;
    int dy = this.dstY - y;
    int penalty = 0;
    if (dx < 0) {
      dx = -dx;
    }
    if (dy < 0) {
      dy = -dy;
    }
    int localX = x - this.originX;
    int localY = y - this.originY;
    if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16))
    {
      // An unwalkable cell gets 99999. A cell on the first waypoint gets 150, and one on any later
      // waypoint gets 99999; since any cell but the start costs at least 10, such a score exceeds
      // 100000 and findBestOpen never picks it.
      if (isWalkable(x, y))
      {
        for (int i = 0; i < this.waypointCount; i++)
        {
          int offset = i << 1;
          if ((x == this.waypoints[(offset + 0)]) && (y == this.waypoints[(offset + 1)]))
          {
            penalty = i == 0 ? 150 : 99999;
            break;
          }
        }
      }
      else {
        penalty = 99999;
      }
      this.heuristics[localX][localY] = (dx * 10 + dy * 10 + penalty);
    }
  }
  
  void updateScore(int x, int y)
  {
    int localX = x - this.originX;
    int localY = y - this.originY;
    if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16)) {
      // The score is cost plus heuristic; with cost 30 and heuristic 70 it is 100.
      this.scores[localX][localY] = (this.heuristics[localX][localY] + this.costs[localX][localY]);
    }
  }
  
  int findBestOpen()
  {
    int best = -1;
    int width = getMapWidth();
    // Only scores below 100000 can be picked, and the strict comparison lets the earliest open
    // entry win ties. Open cells outside the window are skipped; -1 means none qualified and ends
    // the search.
    int bestScore = 100000;
    for (int i = 0; i < this.openCount; i++)
    {
      int localX = this.openList[i] % width - this.originX;
      int localY = this.openList[i] / width - this.originY;
      if ((localX >= 0) && (localY >= 0) && (localX < 16) && (localY < 16) && (bestScore > this.scores[localX][localY]))
      {
        bestScore = this.scores[localX][localY];
        best = i;
      }
    }
    return best;
  }
  
  boolean isWalkable(int x, int y)
  {
    // A cell is walkable when flag bit 0 is clear; off-map cells read 1 and fail.
    return (getFlagsAt(x, y) & 0x1) == 0;
  }
  
  boolean isExcluded(int x, int y)
  {
    int width = getMapWidth();
    int height = getMapHeight();
    // Rejects off-map cells, cells outside the 16x16 window, unwalkable cells and cells already
    // closed, the last by a linear scan.
    if ((x < 0) || (y < 0) || (x >= width) || (y >= height) || (x < this.originX) || (y < this.originY) || (x >= 16 + this.originX) || (y >= 16 + this.originY)) {
      return true;
    }
    if (!isWalkable(x, y)) {
      return true;
    }
    int cell = x + y * width;
    for (int i = 0; i < this.closedCount; i++) {
      if (cell == this.closedList[i]) {
        return true;
      }
    }
    return false;
  }
  
  // A diagonal step is blocked when either of the two orthogonal neighbours is not walkable.
  boolean isDiagonalBlocked(int x, int y, int fromX, int fromY)
  {
    int width = getMapWidth();
    int height = getMapHeight();
    // Off-map targets and straight moves are not blocked here; isExcluded rejects off-map targets
    // next.
    if ((x < 0) || (y < 0) || (x >= width) || (y >= height)) {
      return false;
    }
    int dx = x - fromX;
    int dy = y - fromY;
    if ((dx == 0) || (dy == 0)) {
      return false;
    }
    if ((isWalkable(fromX + dx, fromY)) && (isWalkable(fromX, fromY + dy))) {
      return false;
    }
    return true;
  }
  
  void resetSearch()
  {
    // Only the slots in use are cleared; every window cell gets parent -1 and zero cost, score and
    // heuristic.
    for (int i = 0; i < this.closedCount; i++) {
      this.closedList[i] = -1;
    }
    this.closedCount = 0;
    for (int i = 0; i < this.openCount; i++) {
      this.openList[i] = -1;
    }
    this.openCount = 0;
    this.pathLength = 0;
    for (int i = 0; i < 16; i++) {
      for (int j = 0; j < 16; j++)
      {
        this.parents[i][j] = -1;
        this.costs[i][j] = 0;
        this.scores[i][j] = 0;
        this.heuristics[i][j] = 0;
      }
    }
  }
}
