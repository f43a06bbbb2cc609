/*
 * Loads a level's two tile layers, its objects, a region-based path graph and per-pixel collision
 * masks into static tables. It then scrolls and draws the tile layer through an off-screen buffer
 * and answers line-of-sight and path queries against those tables. loadLevel must run first,
 * because it sets the map size and tile tables that render, redrawView, isBlockedAt and traceLine
 * read; loadCollisionMasks and loadPathData fill the tables the queries and findPath need.
 * isLineBlocked combines traceLine for terrain and findHitObject for object boxes, findNearestNode
 * picks graph nodes, and findPath chains regions through nodeNext and nodeLinks into pathBuffer
 * for setEntityPath. clearLevelRefs and clearObjects drop these tables between levels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battle {

	public Battle() {
		pathNodeCount = 0;
		tileMap = null;
		cellTiles = null;
	}

	/**
	 * Drops every level table so the arrays can be collected; loadLevel, loadPathData and
	 * loadCollisionMasks must run again before any drawing or path query.
	 */
	public static void clearLevelRefs() {
		cellTiles = null;
		tileMap = null;
		tileSrcX = null;
		tileSrcY = null;
		cellImages = null;
		cellImageIndex = null;
		cellIds = null;
		cellX = null;
		cellY = null;
		columnOffsets = null;
		rowOffsets = null;
		clearPathData();
		clearCollisionData();
	}

	/**
	 * Reads the byte at readPos and advances it, turning the signed byte into 0..255; a stored -1
	 * becomes 255, the empty-cell marker.
	 */
	private static short readUnsignedByte(byte data[]) {
		short value = data[readPos];
		readPos++;
		if(value < 0) {
			value += 256;
		}
		return value;
	}

	/**
	 * Reads the cell layer (mapWidth times mapHeight bytes, 255 meaning empty) and cuts one 15 by
	 * 15 image per distinct id from the sheet in slot 10, or slot 30 from levelIndex 6 on. The
	 * first pass counts cells and collects distinct ids, the second records each cell's id and
	 * pixel position, then the sheet is released.
	 */
	private void loadCellImages(byte data[]) {
		int uniqueCount = 0;
		int imageSlot = 10;
		if(Game.levelIndex >= 6) {
			imageSlot = 30;
		}
		Game.loadImage(imageSlot);
		// Sheet size in 15-pixel cells; ids number them row by row, so a 150-pixel-wide sheet has
		// 10 columns.
		int sheetColumns = Game.imageWidths[imageSlot] / 15;
		int sheetRows = Game.imageHeights[imageSlot] / 15;
		byte distinctIds[] = new byte[sheetColumns * sheetRows];
		cellImageIndex = new byte[sheetColumns * sheetRows];
		// -1 marks a free slot in the list of distinct ids.
		for(int slot = 0; slot < sheetColumns * sheetRows; slot++) {
			distinctIds[slot] = -1;
			cellImageIndex[slot] = 0;
		}

		for(int cell = 0; cell < mapWidth * mapHeight; cell++) {
			cellTiles[cell] = readUnsignedByte(data);
			cellTiles[cell] &= 0xFF;
			if(cellTiles[cell] == 255) {
				continue;
			}
			cellCount++;
			int mismatchCount = 0;
			// An id is new only when it differs from every slot, and it is then appended at
			// uniqueCount.
			for(int slot = 0; slot < distinctIds.length; slot++) {
				if(distinctIds[slot] != cellTiles[cell]) {
					mismatchCount++;
				}
			}

			if(mismatchCount == distinctIds.length) {
				distinctIds[uniqueCount++] = (byte)cellTiles[cell];
			}
		}

		cellImages = new Image[uniqueCount];
		cellIds = new byte[cellCount];
		cellX = new short[cellCount];
		cellY = new short[cellCount];
		// Reset so the second pass can use cellCount as its fill index; it ends at the same total.
		cellCount = 0;
		for(int cell = 0; cell < mapWidth * mapHeight; cell++) {
			cellTiles[cell] &= 0xFF;
			if(cellTiles[cell] == 255) {
				continue;
			}
			cellIds[cellCount] = (byte)cellTiles[cell];
			// Cell index to pixel position: with mapWidth 20, index 43 is column 3, row 2, giving
			// (45, 30).
			cellX[cellCount] = (short)(cell % mapWidth);
			cellX[cellCount] = (short)(cellX[cellCount] * 15);
			cellY[cellCount] = (short)(cell / mapWidth);
			cellY[cellCount] = (short)(cellY[cellCount] * 15);
			cellCount++;
		}

		// Pixel offset of each column and row, which redrawView uses to place cells relative to
		// the view origin.
		columnOffsets = new short[mapWidth];
		rowOffsets = new short[mapHeight];
		for(short column = 0; column < mapWidth; column++) {
			columnOffsets[column] = column;
			columnOffsets[column] = (short)(columnOffsets[column] * 15);
		}

		for(short row = 0; row < mapHeight; row++) {
			rowOffsets[row] = row;
			rowOffsets[row] = (short)(rowOffsets[row] * 15);
		}

		for(int slot = 0; slot < uniqueCount; slot++) {
			// Source corner of the id in the sheet: with 10 columns, id 23 is cut from (45, 30).
			int srcX = (distinctIds[slot] % sheetColumns) * 15;
			int srcY = (distinctIds[slot] / sheetColumns) * 15;
			// cellImageIndex maps an id to its image slot, so each distinct id keeps one image
			// however many cells use it.
			cellImageIndex[distinctIds[slot]] = (byte)slot;
			cellImages[slot] = Image.createImage(Game.images[imageSlot], srcX, srcY, 15, 15, 0);
		}

		// The full sheet and the raw layer are not needed once the images are cut.
		Game.images[imageSlot] = null;
		cellTiles = null;
	}

	/**
	 * Creates the level's units from the object file and sets their health by kind and variant.
	 * Objects whose animSet low bits are 2 to 6 also get a companion Unit in extraObjects, linked
	 * both ways by index.
	 */
	public static void loadObjects() {
		short objectCount;
		byte data[] = null;
		// Even levelIndex picks the _hel_ file and odd the _team_ file, both numbered levelIndex
		// >> 1; levelIndex 5 loads /l2_team_objs.bin.
		if((Game.levelIndex & 1) == 0) {
			data = Game.loadResource((new StringBuffer()).append("/l").append(Game.levelIndex >> 1).append("_hel_objs.bin").toString());
		} else {
			data = Game.loadResource((new StringBuffer()).append("/l").append(Game.levelIndex >> 1).append("_team_objs.bin").toString());
		}
		// The first byte is the object count; readOffset is a one-element read offset that starts just
		// past it and is handed to every Unit constructor.
		Game.entityCount = objectCount = Game.readUnsignedByte(data, 0);
		int readOffset[] = (new int[1]);
		readOffset[0] = 1;
		objects = new Unit[objectCount];
		Game.squadSize = 0;
		Game.selectedIndex = -1;
		extraAnimCount = 0;
		for(int unit = 0; unit < objectCount; unit++) {
			objects[unit] = new Unit(data, readOffset, (short)unit);
			switch(objects[unit].kind) {
			case 0: // '\0'
				// Counts kind 0 units; selectedIndex is reset to 0 after the loop.
				Game.selectedIndex++;
				Game.squadSize++;
				if(objects[unit].variant == 3) {
					objects[unit].sprite.looping = true;
					objects[unit].maxHealth = objects[unit].health = 1024;
				} else if(objects[unit].variant == 0) {
					objects[unit].maxHealth = objects[unit].health = 512;
				} else {
					objects[unit].health = 256;
				}
				break;

			case 1: // '\001'
				// The result depends on how many kind 0 objects came earlier in the file, so
				// object order matters.
				if(Game.squadSize == 1) {
					objects[unit].showHealth = true;
				}
				if(objects[unit].variant == 1) {
					objects[unit].maxHealth = objects[unit].health = 512;
				} else {
					objects[unit].maxHealth = objects[unit].health = 512;
				}
				objects[unit].sprite.looping = true;
				break;

			case 2: // '\002'
				// Variant 3 gets health 1. Others get 128 with a health display, or 32 when
				// exactly one kind 0 unit has been read so far.
				if(objects[unit].variant != 3) {
					if(Game.squadSize != 1) {
						objects[unit].showHealth = true;
						objects[unit].maxHealth = objects[unit].health = 128;
					} else {
						objects[unit].maxHealth = objects[unit].health = 32;
					}
				} else {
					objects[unit].health = 1;
				}
				break;
			}
			byte lowFlags;
			if((lowFlags = (byte)(objects[unit].flags & 7)) >= 2 && lowFlags <= 6) {
				int sheetIndex = 10;
				// Value 2 uses sheet 9; values 3 to 6 use sheet 10.
				switch(lowFlags) {
				case 2: // '\002'
					sheetIndex = 9;
					break;
				}
				extraObjects[extraAnimCount] = new Unit(7, 127, 2, sheetIndex, (byte)7, objects[unit].sprite.x, objects[unit].sprite.y);
				// Cross links: the unit stores the companion's slot and the companion stores the
				// unit's index.
				objects[unit].extraIndex = extraAnimCount;
				extraObjects[extraAnimCount].targetSlot = unit;
				extraAnimCount++;
			}
		}

		// Selection starts at the first unit before the initial move command.
		Game.selectedIndex = 0;
		Game.focusSelectedUnit();
	}

	private static void clearCollisionData() {
		tileAttributes = null;
		collisionMask = null;
	}

	private static void clearPathData() {
		regionBounds = null;
		nodeLinks = null;
		regionSize = null;
		nodeNext = null;
		regionNodeX = null;
		regionNodeY = null;
		regionLinks = null;
	}

	/**
	 * Loads the region graph from /l, then levelIndex >> 1, then path.bin, so levelIndex 3 reads
	 * /l1path.bin; if the resource is missing nothing changes. The layout is a region count N, N*N
	 * byte pairs for nodeLinks and N*N bytes for nodeNext. Each region then has a node count, four
	 * bounds, the node coordinates and a count*count next-node table.
	 */
	public static void loadPathData() {
		byte data[] = null;
		int pos = 0;
		if((data = Game.loadResource((new StringBuffer()).append("/l").append(Game.levelIndex >> 1).append("path.bin").toString())) != null) {
			pathNodeCount = (byte)Game.readUnsignedByte(data, pos++);
			int regionCount = pathNodeCount;
			nodeLinks = new byte[regionCount * regionCount << 1];
			for(int pair = 0; pair < regionCount * regionCount; pair++) {
				// The pair for regions (a, b) sits at (a*N + b)*2: the exit node inside a and the
				// node where the route enters b.
				nodeLinks[pair << 1] = (byte)Game.readUnsignedByte(data, pos++);
				nodeLinks[(pair << 1) + 1] = (byte)Game.readUnsignedByte(data, pos++);
			}

			nodeNext = new byte[regionCount * regionCount];
			for(int pair = 0; pair < regionCount * regionCount; pair++) {
				// Next region on the route from a to goal b, at a*N + b; a stored 255 becomes -1
				// through the byte cast, meaning no route.
				nodeNext[pair] = (byte)Game.readUnsignedByte(data, pos++);
			}

			regionSize = new byte[regionCount];
			regionBounds = new short[regionCount << 2];
			regionNodeX = new short[regionCount][];
			regionNodeY = new short[regionCount][];
			regionLinks = new byte[regionCount][];
			for(int region = 0; region < regionCount; region++) {
				regionSize[region] = (byte)Game.readUnsignedByte(data, pos++);
				for(int bound = 0; bound < 4; bound++) {
					// Bounds are read as min x, max x, min y, max y, the order findNearestNode
					// tests them.
					regionBounds[(region << 2) + bound] = Game.readUnsignedShort(data, pos);
					pos += 2;
				}

				regionNodeX[region] = new short[regionSize[region]];
				regionNodeY[region] = new short[regionSize[region]];
				for(int node = 0; node < regionSize[region]; node++) {
					regionNodeX[region][node] = Game.readUnsignedShort(data, pos);
					pos += 2;
					regionNodeY[region][node] = Game.readUnsignedShort(data, pos);
					pos += 2;
				}

				int linkCount = regionSize[region] * regionSize[region];
				regionLinks[region] = new byte[linkCount];
				for(int link = 0; link < linkCount; link++) {
					// regionLinks[r][a*size + b] is the node after a on the way to b; 255 is read
					// as -1 and ends the walk in walkRegionPath.
					regionLinks[region][link] = (byte)Game.readUnsignedByte(data, pos++);
				}

			}

		}
	}

	/**
	 * Returns {region, node} of the closest node, in a region whose bounds contain (x, y), that
	 * has an unobstructed line to the point while ignoring object skipObject. Each of up to five rounds
	 * takes the nearest node not rejected before; a blocked one is stored in visitedNodes and the
	 * next round tries the next nearest. Returns {-1, -1} when no region contains the point or all
	 * five candidates are blocked.
	 */
	private static short[] findNearestNode(short x, short y, short skipObject) {
		short bestRegion = -1;
		short bestNode = -1;
		for(short round = 0; round < 5; round++) {
			int bestDistance = Integer.MAX_VALUE;
			for(short region = 0; region < pathNodeCount; region++) {
				if(x < regionBounds[(region << 2) + 0] || x > regionBounds[(region << 2) + 1] || y < regionBounds[(region << 2) + 2] || y > regionBounds[(region << 2) + 3]) {
					continue;
				}
				for(short node = 0; node < regionSize[region]; node++) {
					int distance = distanceToNode(x, y, region, node);
					// Only a strictly smaller distance replaces the best, so ties keep the first
					// node found.
					if(bestDistance <= distance) {
						continue;
					}
					boolean notVisited = true;
					for(int prev = 0; prev < round; prev++) {
						if(visitedNodes[prev << 1] == region && visitedNodes[(prev << 1) + 1] == node) {
							notVisited = false;
							break;
						}
					}

					if(notVisited) {
						bestRegion = region;
						bestNode = node;
						bestDistance = distance;
					}
				}

			}

			if(bestRegion == -1) {
				return (new short[] {
					-1, -1
				});
			}
			// isLineBlocked returns false for an unobstructed line, so this branch accepts the node.
			if(!isLineBlocked(x, y, regionNodeX[bestRegion][bestNode], regionNodeY[bestRegion][bestNode], skipObject)) {
				return (new short[] {
					bestRegion, bestNode
				});
			}
			visitedNodes[round << 1] = bestRegion;
			visitedNodes[(round << 1) + 1] = bestNode;
		}

		return (new short[] {
			-1, -1
		});
	}

	private static int distanceToNode(short x, short y, short region, short node) {
		return squaredDistance(regionNodeX[region][node], regionNodeY[region][node], x, y);
	}

	/**
	 * Squared distance is enough for comparing; (0,0) to (3,4) gives 25.
	 */
	private static int squaredDistance(short x1, short y1, short x2, short y2) {
		return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
	}

	// Returns true when the straight line is obstructed by terrain or by an object.
	private static boolean isLineBlocked(short x1, short y1, short x2, short y2, short skipObject) {
		// Terrain is checked first: traceLine in mode 0 stops at the first blocked pixel, so any
		// end other than (x2, y2) means a wall was hit.
		int hitObject = 0;
		int xy[] = traceLine(x1, y1, x2, y2, (byte)0);
		if(xy[0] != x2 || xy[1] != y2) {
			return true;
		}
		// Mode 1 counts only certain visible objects, and skipObject is left out so the moving object does
		// not block its own line.
		hitObject = findHitObject(x1, y1, x2, y2, (byte)1, skipObject);
		if(xy[0] == x2 && xy[1] == y2 && hitObject == -1) {
			return false;
		}
		return true;
	}

	/**
	 * Builds a waypoint list in pathBuffer from (startX, startY) to (targetX, targetY) and returns whether one was
	 * found. A direct clear line leaves the buffer empty. Otherwise both ends snap to visible
	 * nodes, and nodeNext leads region by region to the goal region, walking each region from its
	 * entry node to its exit node.
	 */
	public static boolean findPath(short startX, short startY, short targetX, short targetY) {
		// The object standing on the start point is excluded from every line test.
		short skipObject = (short)findObjectAt(startX, startY, -1, (byte)0);
		pathBufferLen = 0;
		if(!isLineBlocked(startX, startY, targetX, targetY, skipObject)) {
			return true;
		}
		short nearStart[] = findNearestNode(startX, startY, skipObject);
		short nearGoal[] = findNearestNode(targetX, targetY, skipObject);
		short start_region = nearStart[0];
		short goal_region = nearGoal[0];
		if(start_region == -1 || goal_region == -1) {
			return false;
		}
		short start_node = nearStart[1];
		short goal_node = nearGoal[1];
		short cur_region = start_region;
		short cur_node = start_node;
		do {
			if(cur_region == goal_region) {
				break;
			}
			short next_region = nodeNext[cur_region * pathNodeCount + goal_region];
			if(next_region == -1) {
				return false;
			}
			// + binds before <<, so the index is (N*cur + next)*2; with N 4, cur 1 and next 2, the
			// pair sits at 12 and 13.
			short exitNode = nodeLinks[pathNodeCount * cur_region + next_region << 1];
			short entryNode = nodeLinks[(pathNodeCount * cur_region + next_region << 1) + 1];
			// Stops early once a node on the way sees the target directly.
			if(walkRegionPath(cur_region, cur_node, exitNode, startX, startY, targetX, targetY, skipObject)) {
				return true;
			}
			cur_region = next_region;
			cur_node = entryNode;
		} while(true);
		// The goal region is walked to the goal's node, and true is returned whatever this walk
		// finds.
		walkRegionPath(cur_region, cur_node, goal_node, startX, startY, targetX, targetY, skipObject);
		return true;
	}

	/**
	 * Follows regionLinks in region from node fromNode toward node toNode, recording nodes and ignoring
	 * object skipObject in every test. A node the start point (startX, startY) can see first clears the buffer,
	 * since the earlier waypoints are then unnecessary. Returns true as soon as a recorded node
	 * sees the target (targetX, targetY).
	 */
	private static boolean walkRegionPath(short region, short fromNode, short toNode, short startX, short startY, short targetX, short targetY, short skipObject) {
		for(short node = fromNode; node != -1; node = regionLinks[region][node * regionSize[region] + toNode]) {
			boolean recorded = false;
			if(!isLineBlocked(startX, startY, regionNodeX[region][node], regionNodeY[region][node], skipObject)) {
				pathBufferLen = 0;
				recordPathNode(region, node);
				recorded = true;
			}
			if(!isLineBlocked(regionNodeX[region][node], regionNodeY[region][node], targetX, targetY, skipObject)) {
				if(!recorded) {
					recordPathNode(region, node);
				}
				return true;
			}
			if(!recorded) {
				recordPathNode(region, node);
			}
		}

		return false;
	}

	/**
	 * Appends a (region, node) pair; pathBuffer holds 70 pairs.
	 */
	private static void recordPathNode(short region, short node) {
		pathBuffer[pathBufferLen << 1] = region;
		pathBuffer[(pathBufferLen << 1) + 1] = node;
		pathBufferLen++;
	}

	/**
	 * Copies the found path into the unit's waypoint arrays, allocating 70 slots on first use. The
	 * target is always the last waypoint, so two recorded nodes give three waypoints and a direct
	 * line gives one.
	 */
	public static boolean setEntityPath(Unit mob, short startX, short startY, short targetX, short targetY) {
		if(mob.waypointX == null) {
			mob.waypointX = new short[70];
			mob.waypointY = new short[70];
		}
		if(!findPath(startX, startY, targetX, targetY)) {
			return false;
		}
		mob.waypointCount = (short)(pathBufferLen + 1);
		for(int i = 0; i < pathBufferLen; i++) {
			mob.waypointX[i] = regionNodeX[pathBuffer[i << 1]][pathBuffer[(i << 1) + 1]];
			mob.waypointY[i] = regionNodeY[pathBuffer[i << 1]][pathBuffer[(i << 1) + 1]];
		}

		mob.waypointX[pathBufferLen] = targetX;
		mob.waypointY[pathBufferLen] = targetY;
		return true;
	}

	/**
	 * Loads per-pixel masks and per-tile attributes only for odd levelIndex; both files switch at
	 * levelIndex 6, like the tile sheets.
	 */
	public static void loadCollisionMasks() {
		byte data[] = null;
		if((Game.levelIndex & 1) != 0) {
			if(Game.levelIndex < 6) {
				data = Game.loadResource("/l0mask.bin");
			} else {
				data = Game.loadResource("/l1mask.bin");
			}
			int pos = 0;
			int maskCount = data[pos];
			pos++;
			// The first byte gives the mask count; each mask is 15 rows of two bytes, 16 bits per
			// row for the 15 pixel columns.
			collisionMask = new byte[maskCount * 15][2];
			for(int row = 0; row < maskCount * 15; row++) {
				for(int half = 0; half < 2; half++) {
					collisionMask[row][half] = data[pos];
					pos++;
				}

			}

			if(Game.levelIndex < 6) {
				// tileAttributes is indexed by tile id and read by getTileType.
				tileAttributes = Game.loadResource("/l0col.bin");
			} else {
				tileAttributes = Game.loadResource("/l1col.bin");
			}
		}
	}

	/**
	 * Parses the level file: a header (one skipped byte, width, height, two skipped bytes) with
	 * the cell layer, then a second header with the tile layer. mapWidth and mapHeight end up as
	 * the tile layer's size, which rendering and collision use. It also prepares the tile sheet's
	 * source offsets and, when the sheet is not yet loaded, the off-screen scroll buffer.
	 */
	public final boolean loadLevel() {
		byte data[] = null;
		readPos = 0;
		data = Game.loadResource((new StringBuffer()).append("/l").append(Game.levelIndex >> 1).append(".bin").toString());
		readUnsignedByte(data);
		mapWidth = readUnsignedByte(data);
		mapHeight = readUnsignedByte(data);
		readUnsignedByte(data);
		readUnsignedByte(data);
		cellTiles = new short[mapWidth * mapHeight];
		// Must follow the first header, because it sizes itself from the first layer's width and
		// height and reads on from readPos.
		loadCellImages(data);
		mapWidth = readUnsignedByte(data);
		mapHeight = readUnsignedByte(data);
		readUnsignedByte(data);
		readUnsignedByte(data);
		tileMap = new short[mapWidth * mapHeight];
		for(int i = 0; i < mapWidth * mapHeight; i++) {
			tileMap[i] = readUnsignedByte(data);
		}

		mapPixelWidth = mapWidth * 15;
		mapPixelHeight = mapHeight * 15;
		// How far the map's pixel size exceeds the 240 by 278 view; a 40-tile-wide map gives 600 -
		// 240 = 360.
		maxScrollX = mapPixelWidth - 240;
		maxScrollY = mapPixelHeight - 278;
		tilesetIndex = 3;
		if(Game.levelIndex >= 6) {
			tilesetIndex = 29;
		}
		if(Game.images[tilesetIndex] == null) {
			// The 270 by 345 buffer holds 18 columns and 23 rows of tiles, more than the view, so
			// moves of under a tile need no tile drawing.
			backBuffer = Image.createImage(270, 345);
			backBufferGraphics = backBuffer.getGraphics();
			Game.loadImage(tilesetIndex);
		}
		short sheetColumns = (short)(Game.imageWidths[tilesetIndex] / 15);
		short sheetRows = (short)(Game.imageHeights[tilesetIndex] / 15);
		tileSrcX = new short[sheetColumns * sheetRows];
		tileSrcY = new short[sheetColumns * sheetRows];
		for(int j = 0; j < sheetColumns * sheetRows; j++) {
			// Source corner of each tile id, row-major over the sheet, used by drawTile.
			tileSrcX[j] = (short)(j % sheetColumns);
			tileSrcX[j] = (short)(tileSrcX[j] * 15);
			tileSrcY[j] = (short)(j / sheetColumns);
			tileSrcY[j] = (short)(tileSrcY[j] * 15);
		}

		return true;
	}

	/**
	 * Releases every unit and companion; objects is walked up to Game.entityCount, so that count
	 * must still match the array when this runs.
	 */
	public static void clearObjects() {
		if(objects != null) {
			for(int unit = 0; unit < Game.entityCount; unit++) {
				if(objects[unit] != null) {
					objects[unit].release(true);
					objects[unit] = null;
				}
			}

		}
		objects = null;
		for(int m = 0; m < extraAnimCount; m++) {
			if(extraObjects[m] != null) {
				extraObjects[m] = null;
			}
		}

		extraAnimCount = 0;
	}

	/**
	 * Copies one tile into the off-screen buffer: the clip limits drawing to the 15 by 15 cell and
	 * the whole sheet is drawn shifted so the tile's source corner lands there. A tile at source
	 * (30, 15) drawn to (45, 0) puts the sheet at (15, -15). Tile 255 draws nothing, and the anchor
	 * is TOP | LEFT.
	 */
	private void drawTile(int tileIndex, int drawX, int drawY) {
		int tile;
		if((tile = tileIndex & 0xFF) == 255) {
			return;
		}
		backBufferGraphics.setClip(drawX, drawY, 15, 15);
		backBufferGraphics.drawImage(Game.images[tilesetIndex], drawX - tileSrcX[tile], drawY - tileSrcY[tile], Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * With tileLayer set, scrolls the tile layer to (viewX, viewY) by reusing the off-screen
	 * buffer; with tileLayer clear it only draws the cell layer through redrawView. The buffer's
	 * top-left is tile column leftColumn and row topRow, and fineOffsetX and
	 * fineOffsetY are the 0..14 pixel offsets inside that tile. A move of a full tile or more,
	 * or an invalid buffer, forces a full redraw.
	 */
	public final void render(Graphics g, boolean tileLayer) {
		int dx = viewX - mapPositionX;
		int dy = viewY - mapPositionY;
		if(Math.abs(dx) >= 15 || Math.abs(dy) >= 15) {
			backBufferRendered = false;
		}
		if(tileLayer && !backBufferRendered || !tileLayer) {
			redrawView(g, tileLayer);
			return;
		}
		int dstart = 0;
		boolean columnStepped = false;
		boolean rowStepped = false;
		if(dx != 0) {
			if(dx < 0) {
				// If the fine offset would go negative, the tile column steps back and the offset
				// wraps: offset 3 with dx -5 gives column minus one and offset 13. At the left map
				// edge nothing changes.
				if(fineOffsetX + dx < 0) {
					if(leftColumn > 0) {
						columnStepped = true;
						leftColumn--;
						fineOffsetX = 15 + (fineOffsetX + dx);
						dstart = 15;
					}
				} else {
					fineOffsetX += dx;
				}
			} else if(fineOffsetX + dx >= 15) {
				// Crossing the right tile boundary steps one column forward, and the old contents
				// shift left by 15 (dstart -15).
				if(leftColumn < mapWidth - 1) {
					columnStepped = true;
					leftColumn++;
					fineOffsetX = (fineOffsetX + dx) - 15;
					dstart = -15;
				}
			} else {
				fineOffsetX += dx;
			}
		}
		if(dy != 0) {
			if(dy < 0) {
				// The same wrap rule applies vertically, using fineOffsetY and topRow.
				if(fineOffsetY + dy < 0) {
					if(topRow > 0) {
						rowStepped = true;
						topRow--;
						fineOffsetY = 15 + (fineOffsetY + dy);
					}
				} else {
					fineOffsetY += dy;
				}
			} else if(fineOffsetY + dy >= 15) {
				if(topRow < mapHeight - 1) {
					rowStepped = true;
					topRow++;
					fineOffsetY = (fineOffsetY + dy) - 15;
				}
			} else {
				fineOffsetY += dy;
			}
		}
		// Shifts the buffer onto itself by one tile in 15-pixel strips, ordered so each strip is
		// copied before it is overwritten. A vertical shift also applies dstart, so a diagonal
		// step moves both ways in one pass.
		if(columnStepped || rowStepped) {
			if(rowStepped) {
				if(dy > 0) {
					for(int tileY = 0; tileY < 330; tileY += 15) {
						backBufferGraphics.setClip(0, tileY, 270, 15);
						backBufferGraphics.drawImage(backBuffer, dstart, -15, Graphics.TOP | Graphics.LEFT);
					}

				} else {
					for(int tileY = 0; tileY < 330; tileY += 15) {
						backBufferGraphics.setClip(0, 330 - tileY, 270, 15);
						backBufferGraphics.drawImage(backBuffer, dstart, 15, Graphics.TOP | Graphics.LEFT);
					}

				}
			} else if(dx > 0) {
				// Moving right, each column takes the one 15 pixels to its right, working left to
				// right.
				for(int tileX = 0; tileX < 255; tileX += 15) {
					backBufferGraphics.setClip(tileX, 0, 15, 345);
					backBufferGraphics.drawImage(backBuffer, -15, 0, Graphics.TOP | Graphics.LEFT);
				}

			} else {
				for(int tileX = 0; tileX < 255; tileX += 15) {
					backBufferGraphics.setClip(255 - tileX, 0, 15, 345);
					backBufferGraphics.drawImage(backBuffer, 15, 0, Graphics.TOP | Graphics.LEFT);
				}

			}
		}
		if(columnStepped) {
			if(dx < 0) {
				int tileRow = topRow;
				int drawY = 0;
				// Fills the newly exposed left column from the tile layer.
				while(drawY < 345  && tileRow < mapHeight) {
					int mapIndex = leftColumn + (tileRow * mapWidth);
					drawTile(tileMap[mapIndex], 0, drawY);
					tileRow++;
					drawY += 15;
				}
			} else if(leftColumn + 17 < mapWidth) {
				int tileRow = topRow;
				int drawY = 0;
				while(drawY < 345  && tileRow < mapHeight) {
					int mapIndex = leftColumn + 17 + (tileRow * mapWidth);
					drawTile(tileMap[mapIndex], 255, drawY);
					tileRow++;
					drawY += 15;
				}
			}
		}
		if(rowStepped) {
			if(dy < 0) {
				int tileColumn = leftColumn;
				int drawX = 0;
				while(drawX < 270  && tileColumn < mapWidth) {
					int mapIndex = tileColumn + (topRow * mapWidth);
					drawTile(tileMap[mapIndex], drawX, 0);
					tileColumn++;
					drawX += 15;
				}
			} else if(topRow + 22 < mapHeight) {
				int tileColumn = leftColumn;
				int drawX = 0;
				while(drawX < 270  && tileColumn < mapWidth) {
					int mapIndex = tileColumn + ((topRow + 22) * mapWidth);
					drawTile(tileMap[mapIndex], drawX, 330);
					tileColumn++;
					drawX += 15;
				}
			}
		}
		g.setClip(0, 0, 240, 278);
		// Shows the buffer shifted by the fine offsets, clipped to the 240 by 278 view.
		g.drawImage(backBuffer, -fineOffsetX, -fineOffsetY, Graphics.TOP | Graphics.LEFT);
		mapPositionX = viewX;
		mapPositionY = viewY;
	}

	/**
	 * With tileLayer set, rebuilds the whole buffer from the view position: viewX 100 gives tile column 6
	 * and fine offset 10. With tileLayer clear, it draws each non-empty cell's image straight to g at
	 * its position relative to the current view, skipping cells outside it.
	 */
	private void redrawView(Graphics g, boolean tileLayer) {
		g.setClip(0, 0, 240, 278);
		if(tileLayer) {
			leftColumn = viewX / 15;
			topRow = viewY / 15;
			int tileRow = topRow;
			int drawY = 0;
			while(tileRow < mapHeight  && drawY < 345 ) {
				int rowBase = tileRow * mapWidth;
				int tileColumn = leftColumn;
				int drawX = 0;
				while(tileColumn < mapWidth  && drawX < 270) {
					drawTile(tileMap[tileColumn + rowBase], drawX, drawY);
					tileColumn++;
					drawX += 15;
				}
				tileRow++;
				drawY += 15;
			}
			mapPositionX = viewX;
			mapPositionY = viewY;
			fineOffsetX = viewX % 15;
			fineOffsetY = viewY % 15;
			g.drawImage(backBuffer, -fineOffsetX, -fineOffsetY, Graphics.TOP | Graphics.LEFT);
			backBufferRendered = true;
			return;
		}
		for(int i = 0; i < cellCount; i++) {
			int drawX = (cellX[i] - columnOffsets[leftColumn]) - fineOffsetX;
			int drawY = (cellY[i] - rowOffsets[topRow]) - fineOffsetY;
			if(drawX > -15 && drawY > -15 && drawX - fineOffsetX < 240  && drawY < 278 ) {
				g.drawImage(cellImages[cellImageIndex[cellIds[i]]], drawX, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Gives the attribute byte of the tile under pixel (x, y); with mapWidth 30, (37, 20) is
	 * column 2, row 1, index 32. Empty tiles give 0.
	 */
	private static byte getTileType(int x, int y) {
		int column = x / 15;
		int row = y / 15;
		int index = mapWidth * row + column;
		short tile;
		if((tile = tileMap[index]) == 255) {
			return 0;
		} else {
			return tileAttributes[tile];
		}
	}

	/**
	 * Top three bits: 0x47 gives category 2.
	 */
	private static byte getTileCategory(byte attribute) {
		return (byte)(attribute >> 5 & 0x7);
	}

	/**
	 * Low five bits: 0x47 gives subtype 7.
	 */
	private static byte getTileSubtype(byte attribute) {
		return (byte)(attribute & 0x1f);
	}

	/**
	 * Returns 1 when pixel (x, y) is solid. Subtype 0 is open and 1 fully solid; from 2 on it
	 * selects mask subtype - 2, whose row is y mod 15 and whose bit is x mod 15, counted from the
	 * high bit of two bytes.
	 */
	public static int isBlockedAt(int x, int y) {
		byte attribute = getTileType(x, y);
		int pixelColumn = x % 15;
		int pixelRow = y % 15;
		int subtype = getTileSubtype(attribute);
		if(subtype < 2) {
			if(subtype == 0) {
				return 0;
			} else {
				return 1;
			}
		}
		subtype -= 2;
		// Shift binds before &: an x mod 15 of 10 reads byte 1, bit 5 (7 - 2).
		return collisionMask[subtype * 15 + pixelRow][pixelColumn >> 3] >> 7 - (pixelColumn & 7) & 1;
	}

	/**
	 * Returns the first entity whose current frame box contains (x, y), skipping index skipObject, or -1.
	 * Mode 0 checks all objects. Mode 1 checks only visible ones that are not kind 0, 2 or 4 nor
	 * kind 5 variant 2. Mode 2 checks only kinds 1 and 3, and any other nonzero mode matches
	 * nothing.
	 */
	private static int findObjectAt(int x, int y, int skipObject, byte mode) {
		for(int index = 0; index < Game.entityCount; index++) {
			if(index == skipObject || objects[index] == null || mode != 0 && (mode != 1 || objects[index].kind == 2 || objects[index].kind == 0 || objects[index].kind == 4 || objects[index].kind == 5 && objects[index].variant == 2) && (mode != 2 || objects[index].kind != 3 && objects[index].kind != 1) || mode == 1 && !objects[index].inView) {
				continue;
			}
			Sprite sprite = objects[index].sprite;
			short sprite_id = Sprite.frameSeq[sprite.sheet][sprite.animation][sprite.step];
			// Frame box: the sprite position minus the frame's unsigned offsets, extended by the
			// frame's size, with inclusive edges.
			int sprite_x = sprite.x - (Sprite.frameOffsetX[sprite.sheet][sprite_id] & 0xff);
			int sprite_y = sprite.y - (Sprite.frameOffsetY[sprite.sheet][sprite_id] & 0xff);
			if(x >= sprite_x && x <= sprite_x + Sprite.widthTable[sprite.sheet][sprite_id] && y >= sprite_y && y <= sprite_y + Sprite.heightTable[sprite.sheet][sprite_id]) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Sign of the cross product of a->b and a->c, giving 1 or -1 off the line. For c on the line
	 * it gives 0 when c lies between a and b, 1 when beyond b, and -1 on the far side of a. For
	 * a(0,0), b(10,0), c(5,3) the product is 30, so 1.
	 */
	private static int orientation(int ax, int ay, int bx, int by, int cx, int cy) {
		int abX = bx - ax;
		int abY = by - ay;
		int acX = cx - ax;
		int acY = cy - ay;
		if(abX * acY > abY * acX) {
			return 1;
		}
		if(abX * acY < abY * acX) {
			return -1;
		}
		if(abX * acX >= 0 && abY * acY >= 0) {
			return abX * abX + abY * abY >= acX * acX + acY * acY ? 0 : 1;
		} else {
			return -1;
		}
	}

	/**
	 * Intersects segment (x1, y1)-(x2, y2) with the edge from (edgeX1, edgeY) to (edgeX2, edgeY) at height edgeY. The
	 * orientation tests reject the pair when either lies strictly on one side of the other. The x
	 * is then solved from the segment's line a x + b y + c = 0, with a = y2 - y1, b = x1 - x2 and c
	 * = x2*y1 - x1*y2, using truncating division. Returns {-1, -1} for no crossing or a parallel
	 * segment.
	 */
	private static int[] intersectHorizontalEdge(int edgeX1, int edgeX2, int edgeY, int x1, int y1, int x2, int y2) {
		if(orientation(edgeX1, edgeY, edgeX2, edgeY, x1, y1) * orientation(edgeX1, edgeY, edgeX2, edgeY, x2, y2) > 0 || orientation(x1, y1, x2, y2, edgeX1, edgeY) * orientation(x1, y1, x2, y2, edgeX2, edgeY) > 0) {
			return (new int[] {
				-1, -1
			});
		}
		int edgeB = edgeX1 - edgeX2;
		int edgeC = edgeY * -1 * edgeB;
		int a = y2 - y1;
		int b = x1 - x2;
		int c = x2 * y1 - x1 * y2;
		int det;
		if((det = -a * edgeB) == 0) {
			return (new int[] {
				-1, -1
			});
		} else {
			int x = (edgeB * c - b * edgeC) / det;
			return (new int[] {
				x, edgeY
			});
		}
	}

	/**
	 * Does the same for the edge from (edgeX, edgeY1) to (edgeX, edgeY2) at x = edgeX, returning {edgeX, y} of the crossing
	 * or {-1, -1}.
	 */
	private static int[] intersectVerticalEdge(int edgeX, int edgeY1, int edgeY2, int x1, int y1, int x2, int y2) {
		if(orientation(edgeX, edgeY1, edgeX, edgeY2, x1, y1) * orientation(edgeX, edgeY1, edgeX, edgeY2, x2, y2) > 0 || orientation(x1, y1, x2, y2, edgeX, edgeY1) * orientation(x1, y1, x2, y2, edgeX, edgeY2) > 0) {
			return (new int[] {
				-1, -1
			});
		}
		int edgeA = edgeY2 - edgeY1;
		int det = edgeA * (x1 - x2);
		if(det == 0) {
			return (new int[] {
				-1, -1
			});
		}
		int y = ((y2 - y1) * (edgeX * -1 * edgeA) - edgeA * (x2 * y1 - x1 * y2)) / det;
		return (new int[] {
			edgeX, y
		});
	}

	/**
	 * Tests the box edges top, right, bottom and left against segment (x1, y1)-(x2, y2) and keeps
	 * one crossing by its x offset from the start, x1 - x. The first crossing is kept; a later one
	 * replaces it when its offset is greater than a negative kept offset or smaller than a
	 * positive one. Returns {-1, -1} if no edge is crossed.
	 */
	private static int[] nearestHit(int left, int top, int right, int bottom, int x1, int y1, int x2, int y2) {
		int hitX = -1;
		int hitY = -1;
		int keptOffset = 0;
		int topHit[];
		if((topHit = intersectHorizontalEdge(left, right, top, x1, y1, x2, y2))[0] != -1) {
			hitX = topHit[0];
			hitY = topHit[1];
			keptOffset = x1 - topHit[0];
		}
		int rightHit[];
		if((rightHit = intersectVerticalEdge(right, top, bottom, x1, y1, x2, y2))[0] != -1 && (keptOffset < 0 && x1 - rightHit[0] > keptOffset || keptOffset > 0 && x1 - rightHit[0] < keptOffset || keptOffset == 0)) {
			hitX = rightHit[0];
			hitY = rightHit[1];
			keptOffset = x1 - rightHit[0];
		}
		int bottomHit[];
		if((bottomHit = intersectHorizontalEdge(right, left, bottom, x1, y1, x2, y2))[0] != -1 && (keptOffset < 0 && x1 - bottomHit[0] > keptOffset || keptOffset > 0 && x1 - bottomHit[0] < keptOffset || keptOffset == 0)) {
			hitX = bottomHit[0];
			hitY = bottomHit[1];
			keptOffset = x1 - bottomHit[0];
		}
		int leftHit[];
		if((leftHit = intersectVerticalEdge(left, bottom, top, x1, y1, x2, y2))[0] != -1 && (keptOffset < 0 && x1 - leftHit[0] > keptOffset || keptOffset > 0 && x1 - leftHit[0] < keptOffset || keptOffset == 0)) {
			hitX = leftHit[0];
			hitY = leftHit[1];
		}
		return (new int[] {
			hitX, hitY
		});
	}

	/**
	 * Returns the index of the object whose box the segment from (x1, y1) to (x2, y2) hits first along
	 * x, or -1. Filtering is as in findObjectAt, with mode 1 also skipping kind 3 variant 7. A
	 * skipObject of -1 means the object under the start point is skipped.
	 */
	public static int findHitObject(int x1, int y1, int x2, int y2, byte mode, short skipObject) {
		if(skipObject == -1) {
			skipObject = (short)findObjectAt(x1, y1, -1, (byte)0);
		}
		int keptOffset = 0;
		int hitObject = -1;
		for(int index = 0; index < Game.entityCount; index++) {
			if(index == skipObject || objects[index] == null || mode != 0 && (mode != 1 || objects[index].kind == 2 || objects[index].kind == 0 || objects[index].kind == 4 || objects[index].kind == 5 && objects[index].variant == 2 || objects[index].kind == 3 && objects[index].variant == 7) && (mode != 2 || objects[index].kind != 3 && objects[index].kind != 1) || mode == 1 && !objects[index].inView) {
				continue;
			}
			Sprite sprite = objects[index].sprite;
			short sprite_id = Sprite.frameSeq[sprite.sheet][sprite.animation][sprite.step];
			int sprite_x = sprite.x - (Sprite.frameOffsetX[sprite.sheet][sprite_id] & 0xff);
			int sprite_y = sprite.y - (Sprite.frameOffsetY[sprite.sheet][sprite_id] & 0xff);
			int hit[];
			// keptOffset is the kept start-minus-hit x offset, 0 before any hit, and follows the same
			// replacement rule as nearestHit; on a line running right, the hit with the least x
			// wins.
			if((hit = nearestHit(sprite_x, sprite_y, sprite_x + Sprite.widthTable[sprite.sheet][sprite_id], sprite_y + Sprite.heightTable[sprite.sheet][sprite_id], x1, y1, x2, y2))[0] == -1 || (keptOffset >= 0 || x1 - hit[0] <= keptOffset) && (keptOffset <= 0 || x1 - hit[0] >= keptOffset) && keptOffset != 0) {
				continue;
			}
			keptOffset = x1 - hit[0];
			hitObject = index;
		}

		return hitObject;
	}

	/**
	 * Walks the pixel line from (x, y) to (endX, endY) and returns the first pixel that stops it, or (endX,
	 * endY); the start pixel is never tested. Mode -1 returns the start at once. Mode 0 stops at any
	 * blocked pixel, mode 5 at blocked pixels of category 1 or 2, and any other mode at blocked
	 * pixels whose category equals it.
	 */
	public static int[] traceLine(int x, int y, int endX, int endY, byte mode) {
		if(mode == -1) {
			return (new int[] {
				x, y
			});
		}
		int stepY = 1;
		int dy = endY - y;
		int dx = endX - x;
		int stepX;
		if(dx < 0) {
			dx = -dx;
			stepX = -1;
		} else {
			stepX = 1;
		}
		if(dy < 0) {
			dy = -dy;
			stepY = -1;
		}
		int twoDx = dx << 1;
		int twoDy = dy << 1;
		// Steps along the longer axis while the error term decides when the other axis moves; from
		// (0,0) to (4,2) the pixels are (1,1), (2,1), (3,2) and (4,2).
		if(twoDx > twoDy) {
			int error = twoDy - (twoDx >> 1);
			do {
				if(x == endX) {
					break;
				}
				if(error >= 0) {
					y += stepY;
					error -= twoDx;
				}
				x += stepX;
				error += twoDy;
				if(mode != -1 && isBlockedAt(x, y) != 0) {
					if(mode == 0) {
						return (new int[] {
							x, y
						});
					}
					byte category = getTileCategory(getTileType(x, y));
					if(mode == 5) {
						if(category == 1 || category == 2) {
							return (new int[] {
								x, y
							});
						}
					} else if(category == mode) {
						return (new int[] {
							x, y
						});
					}
				}
			} while(true);
		} else {
			int error = twoDx - (twoDy >> 1);
			do {
				if(y == endY) {
					break;
				}
				if(error >= 0) {
					x += stepX;
					error -= twoDy;
				}
				y += stepY;
				error += twoDx;
				if(mode != -1 && isBlockedAt(x, y) != 0) {
					if(mode == 0) {
						return (new int[] {
							x, y
						});
					}
					byte category = getTileCategory(getTileType(x, y));
					if(mode == 5) {
						if(category == 1 || category == 2) {
							return (new int[] {
								x, y
							});
						}
					} else if(category == mode) {
						return (new int[] {
							x, y
						});
					}
				}
			} while(true);
		}
		return (new int[] {
			endX, endY
		});
	}

	/**
	 * Set once redrawView fills the buffer for the current origin; render clears it on jumps of a
	 * tile or more.
	 */
	public static boolean backBufferRendered = false;

	public int tilesetIndex = 0;

	public static Image cellImages[] = null;

	/**
	 * Off-screen tile buffer, written by drawTile and shown by render.
	 */
	public static Image backBuffer = null;

	/**
	 * Graphics of that buffer; every tile draw changes its clip.
	 */
	public static Graphics backBufferGraphics = null;

	public static byte cellImageIndex[] = null;

	public static byte cellIds[] = null;

	public static short cellX[] = null;

	public static short cellY[] = null;

	public int cellCount = 0;

	public static short columnOffsets[] = null;

	public static short rowOffsets[] = null;

	public static short tileSrcX[] = null;

	public static short tileSrcY[] = null;

	public static int mapPixelWidth;

	public static int mapPixelHeight;

	/**
	 * View position requested for the next render, in map pixels.
	 */
	public static int viewX;

	public static int viewY;

	public static int maxScrollX;

	public static int maxScrollY;

	/**
	 * Cursor at the last render, so render can work out this frame's movement.
	 */
	public static int mapPositionX;

	public static int mapPositionY;

	/**
	 * Horizontal pixel offset, 0..14, of the view inside the buffer's first tile column;
	 * fineOffsetY is the vertical one.
	 */
	public static int fineOffsetX;

	public static int fineOffsetY;

	/**
	 * Map tile column at the buffer's left edge; topRow is the map row at its top.
	 */
	public static int leftColumn;

	public static int topRow;

	public static int readPos;

	public static short mapWidth;

	public static short mapHeight;

	public static Unit objects[];

	/**
	 * Companion units, filled by loadObjects up to 20.
	 */
	public static Unit extraObjects[] = new Unit[20];

	public static int extraAnimCount;

	public static byte pathNodeCount = 0;

	public static byte nodeLinks[] = null;

	public static short regionBounds[] = null;

	public static byte regionSize[] = null;

	public static short regionNodeX[][] = null;

	public static short regionNodeY[][] = null;

	public static byte regionLinks[][] = null;

	public static byte nodeNext[] = null;

	/**
	 * Up to 70 (region, node) pairs built by findPath.
	 */
	public static short pathBuffer[] = new short[140];

	public static short pathBufferLen = 0;

	/**
	 * The five (region, node) pairs findNearestNode rejected in the current search.
	 */
	public static short visitedNodes[] = new short[10];

	/**
	 * Raw cell layer, held only while loadCellImages runs.
	 */
	public static short cellTiles[] = null;

	public static short tileMap[] = null;

	public static byte collisionMask[][] = null;

	public static byte tileAttributes[] = null;

}
