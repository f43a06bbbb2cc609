/*
 * Loads one level's two tile layers, path graph, collision masks and units into static arrays,
 * then scrolls, draws and queries that map. loadLevel must run first: it reads the map header
 * through the shared pLevelData cursor, lets loadTileImages consume the first layer, and prepares
 * mapTiles and the tile cache, which loadTileRange then fills in nine chunks, 0 to 8. The second
 * layer is painted into a 187 by 198 off-screen buffer used as a wraparound ring of 17 by 18 tiles
 * of 11 pixels; updateView patches it as mapX and mapY change and drawView copies it to the
 * screen, while the first layer is drawn tile by tile from its position lists. Pathfinding routes
 * between regions with precomputed next-hop tables, uses traceLine against the collision masks and
 * findSpriteHit against unit frame boxes to test lines of sight, and leaves its result in
 * path_node_cache for buildPath. release and unloadSprites drop the level data again.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Battlefield
{
	/**
	 * Resets path_grid_size to zero so findNearestNode scans no regions until loadPathData has
	 * read a path file; the tile arrays are static, so this also drops any previous level's tiles.
	 */
	public Battlefield()
	{
		path_grid_size = 0;

		mapTiles = null;
		raw_tile_ids = null;
	}

	/**
	 * Nulls every static array a level allocates so they can be collected; the off-screen buffer,
	 * the sprite arrays and the scroll state are left as they are.
	 */
	public static final void release()
	{
		// release the level specific data
		mapTiles = null;
		raw_tile_ids = null;
		image_list = null;
		tile_image_indices = null;
		tile_ids = null;
		tile_pos_x = null;
		tile_pos_y = null;

		column_index = null;
		row_index = null;
		image_cache_indices = null;
		tile_images = null;

		// free pathfinding and collision mask data
		clearPathData();
		clearCollisionData();
	}

	/**
	 * Returns the byte at the shared cursor pLevelData as an unsigned value from 0 to 255 and
	 * advances the cursor, so callers must read the level file in its stored order; for example a
	 * stored -1 comes back as 255, the empty-tile id.
	 */
	public static final short readByte(byte[] source)
	{
		short value = (short)source[pLevelData];
		pLevelData++;

		if (value < 0)
		{
			value = (short)(256 + value);
		}

		return value;
	}

	/**
	 * Fills one slice of mapTiles from the second map layer, so loading can be spread over several
	 * calls: chunk 0 covers the first sixteenth, chunk 1 the second, chunk 2 runs up to a quarter,
	 * and chunks 3 to 8 cover one eighth each. With map_size 1600 the slices are 0-100, 100-200,
	 * 200-400, 400-600 and so on up to 1400-1600. Chunks must be read in order 0 to 8, because
	 * each one reads its bytes from the shared cursor.
	 */
	public final void loadTileRange(byte[] source, int chunk)
	{
		int map_size = map_width * map_height;
		int loop_begin = map_size;
		int loop_end = map_size;

		// Any other chunk value leaves both bounds at map_size, so the loop below reads nothing.
		switch (chunk)
		{
			case 0:
			{
				loop_begin = 0;
				loop_end   = map_size >> 4;
				break;
			}

			case 1:
			{
				loop_begin = map_size >> 4;
				loop_end   = map_size >> 3;
				break;
			}

			case 2:
			{
				loop_begin = map_size >> 3;
				loop_end   = map_size >> 2;
				break;
			}

			case 3:
			{
				loop_begin = map_size >> 2;
				loop_end   = (map_size * 3) >> 3;
				break;
			}

			case 4:
			{
				loop_begin = (map_size * 3) >> 3;
				loop_end   = map_size >> 1;
				break;
			}

			case 5:
			{
				loop_begin = map_size >> 1;
				loop_end   = (map_size * 5) >> 3;
				break;
			}

			case 6:
			{
				loop_begin = (map_size * 5) >> 3;
				loop_end   = (map_size * 3) >> 2;
				break;
			}

			case 7:
			{
				loop_begin = (map_size * 3) >> 2;
				loop_end   = (map_size * 7) >> 3;
				break;
			}

			case 8:
			{
				loop_begin = (map_size * 7) >> 3;
				loop_end   = map_size;
				break;
			}
		}

		// Tiles in the sheet are 11 by 11 pixels; this is how many fit on one sheet row, used to
		// turn a tile id into a pixel position.
		int tiles_per_row = Game.imageWidths[tile_image_index] / 11;

		for (int i = loop_begin; i < loop_end; i++)
		{
			mapTiles[i] = readByte(source);
			mapTiles[i] &= 255;

			// don't consider map tiles that are blank/empty
			if (mapTiles[i] == 255)
			{
				continue;
			}

			// if a tile id is not already cached, cache the tile
			if (image_cache_indices[mapTiles[i]] == -1)
			{
				// Each distinct id gets the next free tile_images slot exactly once; for id 25
				// with 10 tiles per row the cut starts at column 5, row 2, which is pixel 55, 22.
				image_cache_indices[mapTiles[i]] = (short)cache_page;
				tile_images[cache_page] = Image.createImage(Game.images[tile_image_index], (short)((mapTiles[i] % tiles_per_row) * 11), (short)((mapTiles[i] / tiles_per_row) * 11), 11, 11, 0);
				cache_page++;
			}
		}

		// After the last chunk every needed tile has been cut out, so the sheet is dropped to free
		// memory.
		if (chunk == 8)
		{
			Game.images[tile_image_index] = null;
		}
	}

	/**
	 * Reads the first map layer (map_width by map_height ids, 255 empty) and keeps the ids in
	 * raw_tile_ids for a second pass. It builds image_list with one 11-pixel image per distinct
	 * id, tile_image_indices from id to image_list slot, and the parallel lists tile_ids,
	 * tile_pos_x and tile_pos_y of every non-empty tile and its pixel position. drawView's
	 * tile-by-tile branch reads only these.
	 */
	public final void loadTileImages(byte[] source)
	{
		int max_page = 0;
		int image_index = 10;

		// Levels 6 and up take their first-layer tiles from a different sheet.
		if (Game.level >= 6)
		{
			image_index = 30;
		}

		Game.loadImage(image_index);

		int total_image_columns = Game.imageWidths[image_index] / 11;
		int total_image_rows    = Game.imageHeights[image_index] / 11;
		int total_image_tiles   = total_image_columns * total_image_rows;
		// tile_defined_indices lists the distinct ids in the order they are first seen; its unused
		// entries stay -1.
		byte[] tile_defined_indices = new byte[total_image_tiles];
		tile_image_indices = new byte[total_image_tiles];

		for (int i = 0; i < total_image_tiles; i++)
		{
			tile_defined_indices[i] = -1;
			tile_image_indices[i] = 0;
		}

		for (int i = 0; i < map_width * map_height; i++)
		{
			raw_tile_ids[i] = readByte(source);
			raw_tile_ids[i] &= 255;

			// don't consider map tiles that are blank/empty
			if (raw_tile_ids[i] == 255)
			{
				continue;
			}

			tile_count++;

			// The id is new only when it differs from every entry in the list, that is when the
			// mismatch count equals the list length.
			int undefined = 0;

			for (int k = 0; k < total_image_tiles; k++)
			{
				if (tile_defined_indices[k] != raw_tile_ids[i])
				{
					undefined++;
				}
			}

			if (undefined == total_image_tiles)
			{
				tile_defined_indices[max_page] = (byte)raw_tile_ids[i];
				max_page++;
			}

		}

		image_list = new Image[max_page];
		tile_ids = new byte[tile_count];
		tile_pos_x = new short[tile_count];
		tile_pos_y = new short[tile_count];
		// The arrays are sized by the first pass; tile_count restarts here as the fill index of
		// the second pass and ends equal to that size.
		tile_count = 0;

		for (int i = 0; i < map_width * map_height; i++)
		{
			raw_tile_ids[i] &= 255;

			// don't consider any tiles that are blank/empty
			if (raw_tile_ids[i] == 255)
			{
				continue;
			}

			tile_ids[tile_count] = (byte)raw_tile_ids[i];
			// Index i maps to column i % map_width and row i / map_width; with map_width 40, i =
			// 85 lands at pixel 55, 22.
			tile_pos_x[tile_count] = (short)((i % map_width) * 11);
			tile_pos_y[tile_count] = (short)((i / map_width) * 11);
			tile_count++;
		}

		// column_index and row_index hold each column's and row's pixel offset, which drawView
		// subtracts to get the scroll origin.
		column_index = new short[map_width];
		row_index = new short[map_height];

		for (short i = 0; i < map_width; i++)
		{
			column_index[i] = (short)(i * 11);
		}

		for (short i = 0; i < map_height; i++)
		{
			row_index[i] = (short)(i * 11);
		}

		for (int i = 0; i < max_page; i++)
		{
			int tile_x = (tile_defined_indices[i] % total_image_columns) * 11;
			int tile_y = (tile_defined_indices[i] / total_image_columns) * 11;
			// Maps the id to its image slot so drawing needs no search.
			tile_image_indices[tile_defined_indices[i]] = (byte)i;
			image_list[i] = Image.createImage(Game.images[image_index], tile_x, tile_y, 11, 11, 0);
		}

		// release the source image of the tiles
		Game.images[image_index] = null;

		// also release the tile data since it is no longer used
		raw_tile_ids = null;
	}

	/**
	 * Builds the unit list from the objects file chosen by level parity, where even levels read
	 * the first name and odd levels the second, both numbered level >> 1. It sets starting health
	 * and selection by type and kind, and spawns a companion unit for each unit whose level low
	 * bits are 2 to 6.
	 */
	public final void loadSprites()
	{
		byte[]      temp          = null;
		if ((Game.level & 1) == 0)
		{
			temp    = Game.loadResource("/l" + (Game.level >> 1) + "_hel_objs.bin");
		}
		else
		{
			temp    = Game.loadResource("/l" + (Game.level >> 1) + "_team_objs.bin");
		}
		// The first byte is the unit count; the unit records follow from offset 1.
		Game.unitCount = Game.readU8(temp, 0);

		// Passed to every Unit constructor as a one-element holder, so the read offset it carries
		// can be changed by the callee and seen by the next call.
		int[] pointer =
		{
			1
		};
		sprites = new Unit[Game.unitCount];
		Game.playerCount = 0;

		short pUnit;
		Game.digitIndex          = -1;
		extraSpriteCount = 0;

		for (pUnit = 0; pUnit < Game.unitCount; pUnit++)
		{
			sprites[pUnit] = new Unit(temp, pointer, pUnit);

			switch (sprites[pUnit].type)
			{
				// Type 0 counts toward playerCount and digitIndex; kind 3 is marked as a boss with
				// 2048 health, kind 0 gets 512, and other kinds only set current health to 256.
				case 0:
				{
					Game.digitIndex++;
					Game.playerCount++;
					if (sprites[pUnit].kind == 3)
					{
						sprites[pUnit].sprite.boss = true;
						sprites[pUnit].maxHealth = sprites[pUnit].health = 2048;
					}
					else if (sprites[pUnit].kind == 0)
					{
						sprites[pUnit].maxHealth = sprites[pUnit].health = 512;
					}
					else
					{
						sprites[pUnit].health = 256;
					}

					break;
				}

				case 1:
				{
					// select it when there is exactly one player unit so far
					if (Game.playerCount == 1)
					{
						sprites[pUnit].selected = true;
					}

					if (sprites[pUnit].kind == 1)
					{
						sprites[pUnit].maxHealth = sprites[pUnit].health = 512;
					}
					else
					{
						sprites[pUnit].maxHealth = sprites[pUnit].health = 512;
					}

					sprites[pUnit].sprite.animated = true;

					break;
				}

				case 2:
				{
					// For type 2, kind 3 gets health 1; other kinds get 128 and are selected
					// unless exactly one type 0 unit has been read so far, in which case they get
					// 32.
					if (sprites[pUnit].kind != 3)
					{
						if (Game.playerCount != 1)
						{
							sprites[pUnit].selected = true;
							sprites[pUnit].maxHealth = sprites[pUnit].health = 128;
						}
						else
						{
							sprites[pUnit].maxHealth = sprites[pUnit].health = 32;
						}
					}
					else
					{
						sprites[pUnit].health = 1;
					}
					break;
				}
			}
			// The low three bits of level pick the companion: values 2 to 6 add one, using 9 for
			// value 2 and 10 otherwise; holdTicks and leaderIndex link the pair by index. At most
			// 20 companions fit in extraSprites.
			byte enemyType = (byte)(sprites[pUnit].level & 7);

			if (enemyType >= 2 && enemyType <= 6)
			{
				int dwarfType = 10;

				if (enemyType == 2)
				{
					dwarfType = 9;
				}

				extraSprites[extraSpriteCount] = new Unit(7, 127, 2, dwarfType, (byte)7, sprites[pUnit].sprite.x, sprites[pUnit].sprite.y);
				sprites[pUnit].holdTicks = extraSpriteCount;
				extraSprites[extraSpriteCount].leaderIndex = pUnit;
				extraSpriteCount++;
			}
		}

		// set the currently selected unit to be the first player unit
		Game.digitIndex = 0;

		// Runs only once every unit and companion is in place and the selection index is set.
		Game.commitMove();
	}

	public static final void clearCollisionData()
	{
		collision_data = null;
		collision_masks = null;
	}

	public static final void clearPathData()
	{
		neighbour_index_cache = null;
		skip_link_cache = null;
		skip_entry_cache = null;
		neighbour_path_cache = null;
		line_of_sight_cache = null;
		neighbour_links = null;
		line_count_cache = null;
	}

	/**
	 * Reads the path file for level >> 1; when it is missing, the previous arrays and
	 * path_grid_size stay. The layout is a region count N; N*N byte pairs with, for each region
	 * pair, the exit node in the first region and the entry node in the second; an N*N next-hop
	 * table; then per region a node count, four 16-bit bounds, each node's 16-bit x and y, and a
	 * count-by-count next-node table.
	 */
	public final void loadPathData()
	{
		byte[] contents = null;
		contents = Game.loadResource("/l" + (Game.level >> 1) + "path.bin");

		if (contents != null)
		{
			int pRegions = 0;

			path_grid_size = (byte)Game.readU8(contents, pRegions++);

			int neighbour_entries = path_grid_size * path_grid_size;
			// Two bytes per region pair: [2k] is the exit node in the current region and [2k+1]
			// the entry node in the next region.
			skip_link_cache = new byte[neighbour_entries << 1];

			for (int i = 0; i < neighbour_entries; i++)
			{
				skip_link_cache[i << 1] = (byte)Game.readU8(contents, pRegions++);
				skip_link_cache[(i << 1) + 1] = (byte)Game.readU8(contents, pRegions++);
			}

			// Entry [from * N + to] is the next region on the way from region from to region to; a
			// stored 255 becomes -1 through the byte cast, which pathExists reads as no route.
			neighbour_index_cache = new byte[neighbour_entries];
			for (int i = 0; i < neighbour_entries; i++)
			{
				neighbour_index_cache[i] = (byte)Game.readU8(contents, pRegions++);
			}

			// line_of_sight_cache holds each region's node count and neighbour_path_cache four
			// bounds per region, at index region * 4.
			line_of_sight_cache = new byte[path_grid_size];
			neighbour_path_cache = new short[path_grid_size << 2];
			neighbour_links = new short[path_grid_size][];
			skip_entry_cache = new short[path_grid_size][];
			line_count_cache = new byte[path_grid_size][];

			for (int i = 0; i < path_grid_size; i++)
			{
				line_of_sight_cache[i] = (byte)Game.readU8(contents, pRegions++);

				for (int j = 0; j < 4; j++)
				{
					neighbour_path_cache[(i << 2) + j] = Game.readU16(contents, pRegions);
					pRegions += 2;
				}

				// neighbour_links and skip_entry_cache hold the x and y pixel coordinates of each
				// node in the region.
				neighbour_links[i] = new short[line_of_sight_cache[i]];
				skip_entry_cache[i] = new short[line_of_sight_cache[i]];

				for (int j = 0; j < line_of_sight_cache[i]; j++)
				{
					neighbour_links[i][j] = Game.readU16(contents, pRegions);
					pRegions += 2;
					skip_entry_cache[i][j] = Game.readU16(contents, pRegions);
					pRegions += 2;
				}

				// Per region, entry [from * count + to] names the next node on the way from node
				// from to node to; walkRegions follows these until it meets -1.
				neighbour_entries = line_of_sight_cache[i] * line_of_sight_cache[i];
				line_count_cache[i] = new byte[neighbour_entries];

				for (int j = 0; j < neighbour_entries; j++)
				{
					line_count_cache[i][j] = (byte)Game.readU8(contents, pRegions++);
				}
			}
		}
	}

	/**
	 * Returns {region, node} for the node nearest to x, y among regions whose bounds contain the
	 * point, or {-1, -1}. Up to five passes run: a node whose straight line to x, y is blocked is
	 * stored in bad_node_cache and skipped in later passes, and the fifth rejection gives {-1,
	 * -1}. bad_node_cache has room for exactly those five pairs.
	 */
	public static final short[] findNearestNode(short x, short y, short from_index)
	{
		short mindex = -1;
		short sindex = -1;

		short low;
		for (low = 0; low < 5; low++)
		{
			int nearest_dist = Integer.MAX_VALUE;

			for (short region_id = 0; region_id < path_grid_size; region_id++)
			{
				// check to see if x, y is inside the bounds
				// of the current node. if so, check all of the
				// nodes in this region and find the one closest to
				// the supplied x, y position
				if (x >= neighbour_path_cache[(region_id << 2) + 0x00] && x <= neighbour_path_cache[(region_id << 2) + 0x01])
				{
					if (y >= neighbour_path_cache[(region_id << 2) + 0x02] && y <= neighbour_path_cache[(region_id << 2) + 0x03])
					{
						for (short node_id = 0; node_id < line_of_sight_cache[region_id]; node_id++)
						{
							int node_dist = nodeDistance(x, y, region_id, node_id);

							if (nearest_dist > node_dist)
							{
								boolean bad = false;

								// skip nodes rejected in an earlier pass
								for (short i = 0; i < low; i++)
								{
									if (bad_node_cache[i << 1] == region_id && bad_node_cache[(i << 1) + 1] == node_id)
									{
										bad = true;
										break;
									}
								}

								if (!bad)
								{
									mindex = region_id;
									sindex = node_id;
									nearest_dist = node_dist;
								}
							}
						}
					}
				}
			}

			if (mindex == -1)
			{
				return new short[]
				{
					-1, -1
				};
			}

			// hasClearLine returns false for an unblocked line, so a false result accepts this
			// node.
			if (!hasClearLine(x, y, neighbour_links[mindex][sindex], skip_entry_cache[mindex][sindex], from_index))
			{
				// all is well. continue with the pathfinding
				break;
			}

			bad_node_cache[low << 1] = mindex;
			bad_node_cache[(low << 1) + 1] = sindex;
		}

		// low reaches 5 only when every pass rejected its node.
		if (low >= 5)
		{
			return new short[]
			{
				-1, -1
			};
		}

		return new short[]
		{
			mindex, sindex
		};
	}

	/**
	 * Squared pixel distance from x, y to the node's stored coordinates; squared values keep
	 * comparisons exact without a square root.
	 */
	public static final int nodeDistance(short x, short y, short region_index, short node)
	{
		return squaredDistance(neighbour_links[region_index][node], skip_entry_cache[region_index][node], x, y);
	}

	/**
	 * Example: node 0, 0 and point 3, 4 give 9 + 16 = 25.
	 */
	public static final int squaredDistance(short node_x, short node_y, short x, short y)
	{
		return ((x - node_x) * (x - node_x)) + ((y - node_y) * (y - node_y));
	}

	// returns false when neither the terrain nor a sprite blocks the line
	public static final boolean hasClearLine(short startx, short starty, short destx, short desty, short from_index)
	{
		// Terrain is checked first with traceLine kind 0, which stops at any blocked pixel; only a
		// line that reaches its end is then tested against unit frames in mode 1, ignoring
		// from_index.
		int[] line = traceLine(startx, starty, destx, desty, (byte)0);

		if (line[0] == destx && line[1] == desty)
		{
			int sprite_index = findSpriteHit(startx, starty, destx, desty, (byte)1, from_index);

			if (line[0] == destx && line[1] == desty && sprite_index == -1)
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Fills path_node_cache with region and node waypoints from start to destination and returns
	 * whether a route was found. A direct clear line returns true with no waypoints, so buildPath
	 * then walks straight to the destination. Otherwise both ends are snapped to nodes, then the
	 * next-hop table is followed region by region, walking each region's nodes from its entry node
	 * to the exit node toward the next region.
	 */
	public static final boolean pathExists(short startx, short starty, short destx, short desty)
	{
		boolean direct_path = false;
		// The unit standing at the start is found so that line tests do not count it as blocking
		// its own path.
		short from_index = (short)findSpriteAt(startx, starty, -1, (byte)0);
		path_node_count = 0;

		if (!hasClearLine(startx, starty, destx, desty, from_index))
		{
			return true;
		}

		short[] startPos = findNearestNode(startx, starty, from_index);
		short[] endPos = findNearestNode(destx, desty, from_index);

		short start_node_index = startPos[0];
		short end_node_index   = endPos[0];

		if (start_node_index == -1 || end_node_index == -1)
		{
			return false;
		}
		else
		{
			short pathIndex = start_node_index;

			short startIndex = startPos[1];
			short entryIndex = startIndex;

			short endIndex = endPos[1];
			short exitIndex = endIndex;

			// Each step moves one region closer; walkRegions may stop early once some node sees
			// the destination directly, which makes the remaining regions unnecessary.
			while (pathIndex != end_node_index)
			{
				short next_index = (short)neighbour_index_cache[pathIndex * path_grid_size + end_node_index];

				// no way from this region towards the destination
				if (next_index == -1)
				{
					return false;
				}

				// The shift applies to the whole sum because + binds tighter than <<, giving pair
				// index (pathIndex * N + next_index) * 2.
				exitIndex = (short)skip_link_cache[pathIndex * path_grid_size + next_index << 1];
				entryIndex = (short)skip_link_cache[(pathIndex * path_grid_size + next_index << 1) + 1];

				direct_path = walkRegions(pathIndex, startIndex, exitIndex, startx, starty, destx, desty, from_index);

				if (direct_path)
				{
					return true;
				}

				pathIndex = next_index;
				startIndex = entryIndex;
			}

			// In the final region the walk ends at the node nearest the destination; its result
			// does not change the answer.
			walkRegions(pathIndex, startIndex, endIndex, startx, starty, destx, desty, from_index);

			return true;
		}
	}

	/**
	 * Follows the region's next-node table from startIndex until a -1 entry, recording nodes into
	 * path_node_cache. A node the start point can see directly restarts the list with that node,
	 * dropping earlier waypoints as a shortcut. Returns true as soon as a node can see the
	 * destination, so the path stops there; added_previous makes sure each node is recorded at
	 * most once.
	 */
	private static final boolean walkRegions(short region_index, short startIndex, short exitIndex, short startx, short starty, short destx, short desty, short from_index)
	{
	    for (short northIndex = startIndex; northIndex != -1; northIndex = (short)line_count_cache[region_index][northIndex * line_of_sight_cache[region_index] + exitIndex])
		{
			boolean added_previous = false;

			if (!hasClearLine(startx, starty, neighbour_links[region_index][northIndex], skip_entry_cache[region_index][northIndex], from_index))
			{
				added_previous = true;
				path_node_count = 0;
				recordPathNode(region_index, northIndex);
			}

			if (!hasClearLine(neighbour_links[region_index][northIndex], skip_entry_cache[region_index][northIndex], destx, desty, from_index))
			{
				if (!added_previous)
				{
					recordPathNode(region_index, northIndex);
				}

				return true;
			}
			else
			{
				if (!added_previous)
				{
					recordPathNode(region_index, northIndex);
				}
			}
		}

		return false;
	}

	/**
	 * Stores region then node at index 2 * count; the 140 shorts hold 70 pairs.
	 */
	private static final void recordPathNode(short region_index, short node_index)
	{
		path_node_cache[path_node_count << 1] = region_index;
		path_node_cache[(path_node_count << 1) + 1] = node_index;
		path_node_count++;
	}

	/**
	 * Turns the waypoints left by pathExists into pixel coordinates in the unit's pathX and pathY
	 * and appends the destination, so pathLength is the waypoint count plus one, or 1 for a direct
	 * line. When no route exists it returns false and leaves the unit's path as it was.
	 */
	public final boolean buildPath(Unit unit, short startx, short starty, short destx, short desty)
	{
		// init the path array if it currently does not exist
		if (unit.pathX == null)
		{
			unit.pathX = new short[70];
			unit.pathY = new short[70];
		}

		// check to see if a path actually exists
		// there may not be a path at all if there are no
		// regions to pathfind through
		if (!pathExists(startx, starty, destx, desty))
		{
			return false;
		}

		unit.pathLength = (short)(path_node_count + 1);

		for (int i = 0; i < path_node_count; i++)
		{
			unit.pathX[i] = neighbour_links[path_node_cache[i << 1]][path_node_cache[(i << 1) + 1]];
			unit.pathY[i] = skip_entry_cache[path_node_cache[i << 1]][path_node_cache[(i << 1) + 1]];
		}

		unit.pathX[path_node_count] = destx; // destination
		unit.pathY[path_node_count] = desty; // destination

		return true;
	}

	/**
	 * Only odd levels load masks; levels below 6 share one mask and collision set, later levels
	 * the other. Each mask is 11 rows of two bytes with one bit per pixel from the high bit down,
	 * as isBlockedAt reads them, and collision_data then gives one byte per tile id.
	 */
	public final void loadCollisionMasks()
	{
		byte[] contents = null;

		if ((Game.level & 1) != 0)
		{
			if (Game.level < 6)
			{
				contents = Game.loadResource("/l0mask.bin");
			}
			else
			{
				contents = Game.loadResource("/l1mask.bin");
			}

			int pMask = 0;
			byte mask_count = contents[pMask];
			pMask++;

			collision_masks = new byte[mask_count * 11][2];

			for (int i = 0; i < (mask_count * 11); i++)
			{
				for (int j = 0; j < 2; j++)
				{
					collision_masks[i][j] = contents[pMask];
					pMask++;
				}
			}

			if (Game.level < 6)
			{
				collision_data = Game.loadResource("/l0col.bin");
			}
			else
			{
				collision_data = Game.loadResource("/l1col.bin");
			}
		}
	}

	/**
	 * Must run before loadTileRange: it resets the cursor, reads the first header and lets
	 * loadTileImages consume the first layer, then reads the second layer's header so the cursor
	 * sits at its first tile id. mapData keeps the file bytes for the chunked reads.
	 */
	public final boolean loadLevel()
	{
		pLevelData = 0;
		mapData = Game.loadResource("/l" + (Game.level >> 1) + ".bin");
		readByte(mapData);
		map_width = (short)readByte(mapData);
		map_height = (short)readByte(mapData);
		readByte(mapData); // skipped header byte
		readByte(mapData); // skipped header byte

		// map data
		raw_tile_ids = new short[map_width * map_height];
		loadTileImages(mapData);
		map_width = (short)readByte(mapData);
		map_height = (short)readByte(mapData);
		readByte(mapData); // skipped header byte
		readByte(mapData); // skipped header byte
		mapTiles = new short[map_width * map_height];

		tile_image_index = 3;

		if (Game.level >= 6)
			tile_image_index = 29;

		// The off-screen buffer is 17 by 18 tiles of 11 pixels, 187 by 198, which is 11 pixels
		// wider and 19 taller than the 176 by 179 view, so a partly scrolled edge is still
		// covered; it and the sheet are made only when the sheet is not already loaded.
		if (null == Game.images[tile_image_index])
		{
			buffer = Image.createImage(187, 198);
			render_buffer = buffer.getGraphics();

			Game.loadImage(tile_image_index);
		}

		int total_image_columns = Game.imageWidths[tile_image_index] / 11;
		int total_image_rows = Game.imageHeights[tile_image_index] / 11;
		int total_image_tiles = total_image_columns * total_image_rows;

		// -1 marks a tile id not yet cut from the sheet; loadTileRange fills the slots.
		image_cache_indices = new short[map_width * map_height];
		for (int i = 0; i < total_image_tiles; i++)
		{
			image_cache_indices[i] = -1;
		}
		tile_images = new Image[total_image_tiles];

		map_pixel_width = map_width * 11;
		map_pixel_height = map_height * 11;
		// With a 176 by 179 view, these are the largest scroll offsets that keep the view inside
		// the map.
		max_scroll_x = map_pixel_width - 176;
		max_scroll_y = map_pixel_height - 179;

		return (true);
	}

	/**
	 * Releases each unit with release(true) and clears both unit lists; the extraSprites array
	 * itself is kept and reused.
	 */
	public final void unloadSprites()
	{
		if (null != sprites)
		{
			for (int pUnit = 0; pUnit < Game.unitCount; pUnit++)
			{
				if (null != sprites[pUnit])
				{
					sprites[pUnit].release(true);
					sprites[pUnit] = null;
				}
			}
		}

		sprites = null;

		for (int i = 0; i < extraSpriteCount; i++)
		{
			if (null != extraSprites[i])
			{
				extraSprites[i] = null;
			}
		}

		extraSpriteCount = 0;
	}

	/**
	 * Draws the cached 11-pixel image for a second-layer id, which loadTileRange must already have
	 * cached.
	 */
	private static final void drawTile(Graphics graphics, int id, int x, int y)
	{
		graphics.drawImage(tile_images[image_cache_indices[id]], x, y, Graphics.TOP | Graphics.LEFT);
	}

	private static final void setMapClip(int x, int y, int width, int height)
	{
		render_buffer.setClip(x, y, width, height);
	}

	/**
	 * With clip_set the clip is first reset to the full 176 by 208 screen and then intersected,
	 * which gives the same rectangle unless it reaches outside the screen.
	 */
	private static final void setClipRect(int x, int y, int width, int height, Graphics g)
	{
		if (clip_set)
		{
			g.setClip(0, 0, 176, 208);
			g.clipRect(x, y, width, height);
		}
		else
		{
			g.setClip(x, y, width, height);
		}
	}

	/**
	 * Keeps the off-screen ring buffer in step with mapX and mapY. Map tile view_x, view_y sits in
	 * buffer slot idx_x, idx_y; when the camera crosses a tile boundary only the newly exposed
	 * columns or rows are repainted, into the slots they overwrite. A move of a whole buffer width
	 * or height, or the first call, repaints everything, while old_scroll, col_left and row_top
	 * track the same camera for drawView's tile-by-tile layer.
	 */
	public static final void updateView()
	{
		if (false == camera_set)
		{
			old_scroll_x = mapX % 11;
			old_scroll_y = mapY % 11;
		}

		boolean map_jump = !camera_set;

		if (!map_jump)
		{
			// temp is the camera's pixel offset from the left edge of the buffered columns; the
			// buffer is 11 pixels wider than the view, so values from 0 to 11 need no repaint.
			int temp = mapX - view_x * 11;
			old_scroll_x += mapX - old_mapX;

			if (temp < 0)
			{
				// Rounds up: temp -5 gives mov (5 + 10) / 11 = 1, and temp -12 gives 2.
				int mov = (-temp + 10) / 11;

				if (mov >= 17)
				{
					map_jump = true;
				}
				else
				{
					view_x -= mov;
					idx_x -= mov;

					if (col_left > 0)
					{
						col_left--;
						old_scroll_x += 11;
					}

					if (idx_x < 0)
					{
						idx_x += 17;
					}

					boolean add = false;

					if ((view_y + 18) > map_height)
					{
						add = true;
					}

					// Volver a pintar los tiles a la izq
					redrawRegion(view_x, view_y, mov, 18 - (add ? 1 : 0));
				}
			}
			else if (temp > 11)
			{
				// temp 23 gives mov 2, which leaves the camera 1 pixel into the new first column.
				int mov = (temp - 1) / 11;

				if (mov >= 17)
				{
					map_jump = true;
				}
				else
				{
					view_x += mov;
					idx_x += mov;

					if (col_left < (map_width - 1))
					{
						col_left++;
						old_scroll_x -= 11;
					}

					// Slots wrap modulo 17, the number of buffered columns.
					if (idx_x >= 17)
					{
						idx_x -= 17;
					}

					boolean add = false;

					if ((view_y + 18) > map_height)
					{
						add = true;
					}

					// Volver a pintar a la der
					redrawRegion(view_x + 17 - mov, view_y, mov, 18 - (add ? 1 : 0));
				}
			}
		}

		if (!map_jump)
		{
			// The buffer is 19 pixels taller than the view, which is why the downward test below
			// uses 19.
			int temp = mapY - view_y * 11;
			old_scroll_y += mapY - old_mapY;

			if (temp < 0)
			{
				int mov = (-temp + 10) / 11;

				if (mov >= 18)
				{
					map_jump = true;
				}
				else
				{
					view_y -= mov;
					idx_y -= mov;

					if (row_top > 0)
					{
						row_top--;
						old_scroll_y += 11;
					}

					if (idx_y < 0)
					{
						idx_y += 18;
					}

					// Volver a pintar los tiles superiores
					redrawRegion(view_x, view_y, 17, mov);
				}
			}
			else if (temp > 19)
			{
				int mov = (temp - 1) / 11;

				if (mov >= 18)
				{
					map_jump = true;
				}
				else
				{
					view_y += mov;
					idx_y += mov;

					if (row_top < (map_height - 1))
					{
						row_top++;
						old_scroll_y -= 11;
					}

					if (idx_y >= 18)
					{
						idx_y -= 18;
					}

					boolean add = false;

					if ((view_y + 18) > map_height)
					{
						add = true;
					}

					// Volver a pintar los inferiores
					redrawRegion(view_x, view_y + 18 - mov, 17, mov - (add ? 1 : 0));
				}
			}
		}

		old_mapX = mapX;
		old_mapY = mapY;

		// A jump rebuilds the whole buffer from slot 0. Near the right or bottom edge the window
		// is clamped so that 17 by 18 tiles stay inside the map, and the overshoot moves into idx
		// so the camera still lands in the right slot; for example map_width 40 and view_x 30 give
		// view_x 23 and idx_x 7.
		if (map_jump)
		{
			view_x = mapX / 11;
			view_y = mapY / 11;
			col_left = view_x;
			row_top = view_y;
			old_scroll_x = mapX % 11;
			old_scroll_y = mapY % 11;
			idx_x = idx_y = 0;

			if (view_x > (map_width - 17))
			{
				idx_x = view_x - (map_width - 17);
				view_x = map_width - 17;
			}

			if (view_y > (map_height - 18))
			{
				idx_y = view_y - (map_height - 18);
				view_y = map_height - 18;
			}

			redrawRegion(view_x, view_y, 17, 18);
		}

		camera_set = true;


		// drawView reads these as the camera position of the last buffer update.
		old_mapXi = mapX;
		old_mapYi = mapY;
	}

	/**
	 * Repaints map columns svx to svx + w - 1 and rows svy to svy + h - 1 into their ring-buffer
	 * slots after clipping the range to the buffered window; an empty range draws nothing. Column
	 * x goes to slot (idx_x + x - view_x) % 17, times 11 for pixels, and positions wrap at 187 and
	 * 198; the single-column and single-row loops only avoid the nested loop.
	 */
	public static final void redrawRegion(int svx, int svy, int w, int h)
	{
		int evx = svx + w;

		if (svx < view_x)
		{
			svx = view_x;
		}

		if (evx > (view_x + 17))
		{
			evx = view_x + 17;
		}

		int evy = svy + h;

		if (svy < view_y)
		{
			svy = view_y;
		}

		if (evy > (view_y + 18))
		{
			evy = view_y + 18;
		}

		if (svx >= evx || svy >= evy)
		{
			return;
		}

		setMapClip(0, 0, 187, 198);
		int ofs = svy * map_width;

		int sx = (idx_x + (svx - view_x)) % 17;
		// (sx << 3) + (sx << 1) + sx is sx * 11; slot 3 gives 24 + 6 + 3 = 33.
		sx = (sx << 3) + (sx << 1) + (sx);
		int ey = (idx_y + (svy - view_y)) % 18;
		ey = (ey << 3) + (ey << 1) + (ey);

		if (w == 1)
		{
			for (int y = svy; y < evy; y++)
			{
				if (ey >= 198)
				{
					ey -= 198;
				}

				drawTile(render_buffer, mapTiles[svx + ofs], sx, ey);
				ofs += map_width;
				ey += 11;
			}
		}
		else if (h == 1)
		{
			int cx = sx;

			for (int x = svx; x < evx; x++)
			{
				if (cx >= 187)
				{
					cx -= 187;
				}

				drawTile(render_buffer, mapTiles[x + ofs], cx, ey);
				cx += 11;
			}
		}
		else
		{
			int cx = sx;

			for (int x = svx; x < evx; x++)
			{
				if (cx >= 187)
				{
					cx -= 187;
				}

				int cofs = ofs;
				int cy = ey;

				for (int y = svy; y < evy; y++)
				{
					if (cy >= 198)
					{
						cy -= 198;
					}

					drawTile(render_buffer, mapTiles[x + cofs], cx, cy);
					cofs += map_width;
					cy += 11;
				}

				cx += 11;
			}
		}
	}

	/**
	 * With mapFull it copies the ring buffer into the 176 by 179 view; because the buffer wraps,
	 * the visible area may be split across its edges into one, two or four pieces, each drawn
	 * under its own clip. Otherwise it draws the first layer's tiles one by one, skipping those
	 * fully outside the view.
	 */
	public static final void drawView(Graphics graphics, boolean mapFull)
	{
		if (mapFull)
		{
			int tx_map = (idx_x << 3) + (idx_x << 1) + (idx_x);
			int ty_map = (idx_y << 3) + (idx_y << 1) + (idx_y);
			// tx, ty is the buffer pixel under the view's top-left corner: the camera position
			// plus the slot offset idx minus the window start, wrapped once into the buffer.
			int tx = ((idx_x - view_x) << 3) + ((idx_x - view_x) << 1) + ((idx_x - view_x)) + old_mapXi;
			int ty = ((idx_y - view_y) << 3) + ((idx_y - view_y) << 1) + ((idx_y - view_y)) + old_mapYi;

			if (tx > 187)
			{
				tx -= 187;
			}

			if (ty > 198)
			{
				ty -= 198;
			}

			// tx <= 11 means all 176 columns fit between tx and the buffer's 187-pixel edge; ty <=
			// 19 means the same for the 179-pixel height.
			boolean border_x = (tx < tx_map || tx <= 11);
			boolean border_y = (ty < ty_map || ty <= 19);
			/*
			* Existen 4 casos posibles:
			*  - border_x y border_y         => Draw 1 Imagen
			*  - solo border_x               => Draw 2 Imagenes
			*  - solo border_y               => Draw 2 Imagenes
			*  - ni border_x ni border_y     => Draw 4 Imagenes
			*/

			if (border_x)
			{
				if (border_y)
				{
					drawClippedImage(0, 0, 176, 179, 0 - tx, 0 - ty, graphics);
				}
				else
				{
					// wy_third is the height left below ty in the buffer; the rest of the view
					// comes from the buffer's top and is drawn below it.
					int wy_third = 198 - ty;
					drawClippedImage(0, 0, 176, wy_third, 0 - tx, 0 - ty, graphics);
					drawClippedImage(0, 0 + wy_third, 176, 179 - wy_third, 0 - tx, 0 + wy_third, graphics);
				}
			}
			else if (border_y)
			{
				int wx_third = 187 - tx;
				drawClippedImage(0, 0, wx_third, 179, 0 - tx, 0 - ty, graphics);
				drawClippedImage(0 + wx_third, 0, 176 - wx_third, 179, 0 + wx_third, 0 - ty, graphics);
			}
			else
			{
				int wx_third = 187 - tx;
				int wy_third = 198 - ty;
				drawClippedImage(0, 0, wx_third, wy_third, 0 - tx, 0 - ty, graphics);
				drawClippedImage(0 + wx_third, 0, 176 - wx_third, wy_third, 0 + wx_third, 0 - ty, graphics);
				drawClippedImage(0, 0 + wy_third, wx_third, 179 - wy_third, 0 - tx, 0 + wy_third, graphics);
				drawClippedImage(0 + wx_third, 0 + wy_third, 176 - wx_third, 179 - wy_third,
								 0 + wx_third, 0 + wy_third, graphics);
			}

			setClipRect(0, 0, 176, 179, graphics);
		}
		else
		{
		for ( int i = 0; i < tile_count; i++ )
			{
				// Tile pixel position minus the scroll origin; the > -11 tests keep tiles that are
				// only partly visible.
				int tx = tile_pos_x[i] - column_index[col_left] - old_scroll_x;
				int ty = tile_pos_y[i] - row_index[row_top] - old_scroll_y;

				if (tx > -11 && ty > -11 && tx < 176 && ty < 179)
				{
					graphics.drawImage(image_list[tile_image_indices[tile_ids[i]]], tx, ty, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
	}

	/**
	 * Clips the screen to the target rectangle, then draws the whole buffer at dx, dy so that only
	 * the wanted part shows.
	 */
	public static final void drawClippedImage(int sx, int sy, int w, int h, int dx, int dy, Graphics g)
	{
		setClipRect(sx, sy, w, h, g);
		g.drawImage(buffer, dx, dy, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Collision byte for the second-layer tile under pixel x, y; empty tiles give 0, which
	 * isBlockedAt reads as open. The point must lie inside the map.
	 */
	private static final byte tileTypeAt(int x, int y)
	{
		int cur_tile_x = x / 11;
		int cur_tile_y = y / 11;
		int index = cur_tile_x + map_width * cur_tile_y;
		short tileId = mapTiles[index];

		if (tileId == 255)
		{
			return 0;
		}

		return collision_data[tileId];
	}

	/**
	 * Top three bits of the collision byte: 0x43 gives kind 2.
	 */
	private static final byte extractKind(byte c)
	{
		byte m = 1 | 2 | 4;
		return (byte)(m & (c >> 5));
	}

	/**
	 * Low five bits of the collision byte: 0x43 gives value 3.
	 */
	private static final byte extractValue(byte c)
	{
		int m = 1 | 2 | 4 | 8 | 16;
		return (byte)(m & c);
	}

	/**
	 * Returns 1 when pixel x, y is blocked. Value 0 is open, 1 is fully blocked, and 2 and up
	 * select mask value - 2, whose row y % 11 holds one bit per pixel starting at the high bit of
	 * the first byte; for x % 11 = 9 the bit is in byte 1, shifted right by 6.
	 */
	public static final int isBlockedAt(int x, int y)
	{
		byte tile = tileTypeAt(x, y);
		x = x % 11;
		y = y % 11;
		int type = extractValue(tile);

		if (type < 2)
		{
			if (type == 0)
			{
				return 0;
			}
			else
			{
				return 1;
			}
		}

		type -= 2;
		byte[] tileMask = collision_masks[type * 11 + y];
		byte val = (byte)(tileMask[(x >> 3)] >> (7 - (x & 7)));
		return val & 1;
	}

	/**
	 * Returns the first unit other than index ignore whose current frame box contains x, y, edges
	 * included, or -1. kind 0 accepts every unit; kind 1 only units with hasTarget whose type is
	 * not 0, 2 or 4, and not type 5 of kind 2; kind 2 only types 1 and 3. The box starts at the
	 * sprite position minus the frame's unsigned offset.
	 */
	public static final int findSpriteAt(int x, int y, int ignore, byte kind)
	{
		int sprite_index = -1;

		for (int i = 0; i < Game.unitCount; i++)
		{
			if (i == ignore)
			{
				continue;
			}

			if (null == sprites[i])
			{
				continue;
			}

			boolean matches = kind == 0
					|| (kind == 1 && sprites[i].type != 2 && sprites[i].type != 0 && sprites[i].type != 4
						&& (sprites[i].type != 5 || sprites[i].kind != 2))
					|| (kind == 2 && (sprites[i].type == 3 || sprites[i].type == 1));

			if (!matches)
			{
				continue;
			}

			if (kind == 1 && !sprites[i].hasTarget)
			{
				continue;
			}

			Sprite sprite = sprites[i].sprite;
			short f = Sprite.frameIndices[sprite.sheet][sprite.row][sprite.col];
			int orig_x = sprite.x - (Sprite.offsetX[sprite.sheet][f] & 0xff);
			int orig_y = sprite.y - (Sprite.offsetY[sprite.sheet][f] & 0xff);

			if (x < orig_x || x > orig_x + Sprite.frameWidths[sprite.sheet][f])
			{
				continue;
			}
			else if (y < orig_y || y > orig_y + Sprite.frameHeights[sprite.sheet][f])
			{
				continue;
			}

			return i;
		}

		return sprite_index;
	}

	/**
	 * Sign of the cross product of p1 to p2 and p1 to p3, giving 1 or -1 for the two turning
	 * directions. For collinear points it gives 0 when p3 lies within p1 to p2, ends included, 1
	 * when p3 lies beyond p2, and -1 when p3 is on the other side of p1, so the straddle tests
	 * count touching points as crossings.
	 */
	public static final int orientation(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y)
	{
		int ax = p2x - p1x;
		int ay = p2y - p1y;
		int bx = p3x - p1x;
		int by = p3y - p1y;
		int cre = ax * by;
		int cim = ay * bx;

		if (cre > cim)
		{
			return 1;
		}
		else if (cre < cim)
		{
			return -1;
		}
		else if (ax * bx >= 0 && ay * by >= 0)
		{
			if (ax * ax + ay * ay < bx * bx + by * by)
			{
				// p2 is between p1 and p3 (colinear).
				return 1;
			}
			else
			{
				// p3 is between p1 and p2.
				return 0;
			}

		}
		else
		{
			return -1;
		}

	}

	/**
	 * Crossing of segment s to d with the horizontal edge at y from x1 to x2. They intersect when
	 * neither one has both ends strictly on the same side of the other; x then comes from the line
	 * through s and d, written b*x + c*y + d = 0, as x = -(c*y + d) / b with integer division.
	 * {-1, -1} means no hit.
	 */
	public static final int[] intersectHorizontal(int x1, int x2, int y, int sx, int sy, int dx, int dy)
	{
		if (orientation(x1, y, x2, y, sx, sy) * orientation(x1, y, x2, y, dx, dy) <= 0
				&& orientation(sx, sy, dx, dy, x1, y) * orientation(sx, sy, dx, dy, x2, y) <= 0)
		{
			int a = x1 - x2;
			int h = y * -1 * a;
			int b = dy - sy;
			int c = sx - dx;
			int d = dx * sy - sx * dy;
			int dix;
			// denom is -b * a, where a is the edge length and b the segment's rise, so it is zero
			// for a horizontal segment or a zero-length edge.
			int denom = (-b * a);

			if (denom == 0)
			{
				// the segments are parallel, report no intersection
				return new int[]
				{
					-1, -1
				};
			}
			else
			{
				dix = (a * d - c * h) / denom;
				return new int[]
				{
					dix, y
				};
			}
		}
		else
		{
			return new int[]
			{
				-1, -1
			};
		}
	}

	/**
	 * Same test against the vertical edge at x from y1 to y2; y = -(c*x + d) / (sx - dx), from the
	 * line through s and d.
	 */
	public static final int[] intersectVertical(int x, int y1, int y2, int sx, int sy, int dx, int dy)
	{
		if (orientation(x, y1, x, y2, sx, sy) * orientation(x, y1, x, y2, dx, dy) <= 0
				&& orientation(sx, sy, dx, dy, x, y1) * orientation(sx, sy, dx, dy, x, y2) <= 0)
		{
			int a = y2 - y1;
			int b = x * -1 * a;
			int c = dy - sy;
			int d = dx * sy - sx * dy;
			int denom = a * (sx - dx);

			if (denom == 0)
			{
				// a vertical segment or a zero-length edge: report no intersection
				return new int[]
				{
					-1, -1
				};
			}

			int diy = (c * b - a * d) / denom;
			return new int[]
			{
				x, diy
			};
		}
		else
		{
			return new int[]
			{
				-1, -1
			};
		}
	}

	/**
	 * Tests the box's top, right, bottom and left edges in turn and keeps one crossing. A later
	 * hit replaces the kept one when nothing is kept yet (prex 0), or when its srcx - x is greater
	 * than a negative prex or smaller than a positive one; for srcx 10, a top hit at x 30 (prex
	 * -20) is replaced by a right hit at x 15 (-5). Only x distances are compared.
	 */
	public static final int[] nearestIntersection(int x1, int y1, int x2, int y2, int srcx, int srcy, int nearestx, int nearesty)
	{
		int prex = 0;
		int ex = -1;
		int ey = -1;
		int[] ret = intersectHorizontal(x1, x2, y1, srcx, srcy, nearestx, nearesty);

		if (ret[0] != -1)
		{
			ex = ret[0];
			ey = ret[1];
			prex = srcx - ret[0];
		}

		ret = intersectVertical(x2, y1, y2, srcx, srcy, nearestx, nearesty);

		if (ret[0] != -1)
		{
			if ((prex < 0 && (srcx - ret[0]) > prex) || (prex > 0 && (srcx - ret[0]) < prex)
					|| prex == 0)
			{
				ex = ret[0];
				ey = ret[1];
				prex = srcx - ret[0];
			}
		}

		ret = intersectHorizontal(x2, x1, y2, srcx, srcy, nearestx, nearesty);

		if (ret[0] != -1)
		{
			if ((prex < 0 && (srcx - ret[0]) > prex) || (prex > 0 && (srcx - ret[0]) < prex)
					|| prex == 0)
			{
				ex = ret[0];
				ey = ret[1];
				prex = srcx - ret[0];
			}
		}

		ret = intersectVertical(x1, y2, y1, srcx, srcy, nearestx, nearesty);

		if (ret[0] != -1)
		{
			if ((prex < 0 && (srcx - ret[0]) > prex) || (prex > 0 && (srcx - ret[0]) < prex)
					|| prex == 0)
			{
				ex = ret[0];
				ey = ret[1];
			}
		}

		return new int[]
		{
			ex, ey
		};
	}

	/**
	 * Returns the unit whose frame box the segment from sx, sy to ex, ey crosses, picked by the
	 * same x-distance rule as nearestIntersection, or -1. skipIdx -1 means the unit at the start
	 * point is looked up and skipped. Modes filter as in findSpriteAt, and mode 1 also skips type
	 * 3 of kind 7.
	 */
	public static final int findSpriteHit(int sx, int sy, int ex, int ey, byte mode, short skipIdx)
	{
		int sprite_index = -1;

		if (skipIdx == -1)
		{
			skipIdx = (short)findSpriteAt(sx, sy, -1, (byte)0);
		}

		int prex = 0;

		for (int i = 0; i < Game.unitCount; i++)
		{
			if (i == skipIdx)
			{
				continue;
			}

			if (null == sprites[i])
			{
				continue;
			}

			boolean matches = mode == 0
					|| (mode == 1 && sprites[i].type != 2 && sprites[i].type != 0 && sprites[i].type != 4
						&& (sprites[i].type != 5 || sprites[i].kind != 2)
						&& (sprites[i].type != 3 || sprites[i].kind != 7))
					|| (mode == 2 && (sprites[i].type == 3 || sprites[i].type == 1));

			if (!matches)
			{
				continue;
			}

			if (mode == 1 && !sprites[i].hasTarget)
			{
				continue;
			}

			int[] hit;
			Sprite sprite = sprites[i].sprite;
			short f = Sprite.frameIndices[sprite.sheet][sprite.row][sprite.col];
			int orig_x = sprite.x - (Sprite.offsetX[sprite.sheet][f] & 0xff);
			int orig_y = sprite.y - (Sprite.offsetY[sprite.sheet][f] & 0xff);
			hit = nearestIntersection(orig_x, orig_y, orig_x + Sprite.frameWidths[sprite.sheet][f],
									  orig_y + Sprite.frameHeights[sprite.sheet][f], sx, sy, ex, ey);

			if (hit[0] != -1 && ((prex < 0 && (sx - hit[0]) > prex) || (prex > 0 && (sx - hit[0]) < prex)
					|| prex == 0))
			{
				sprite_index = i;
				prex = sx - hit[0];
			}
		}

		return sprite_index;
	}

	/**
	 * Steps a Bresenham line from x1, y1 to x2, y2 one pixel at a time, excluding the start pixel,
	 * and returns the first pixel that stops it, or x2, y2 when none does. kind 0 stops at any
	 * blocked pixel, kind 5 at blocked pixels whose tile kind is 1 or 2, other kinds at blocked
	 * pixels of that tile kind, and -1 returns the start unchecked. From 0, 0 to 4, 2 the pixels
	 * visited are 1,1; 2,1; 3,2; 4,2.
	 */
	public static final int[] traceLine(int x1, int y1, int x2, int y2, byte kind)
	{
		if (kind == -1)
		{
			return new int[]
			{
				x1, y1
			};
		}

		int dy = y2 - y1;
		int dx = x2 - x1;
		int eps = 0;
		int xstep = 1;
		int ystep = 1;

		if (dx < 0)
		{
			dx = -dx;
			xstep = -1;
		}

		if (dy < 0)
		{
			dy = -dy;
			ystep = -1;
		}

		int ddx = dx << 1;
		int ddy = dy << 1;

		// The longer axis advances every step; eps accumulates the error and moves the other axis
		// by one pixel whenever it is non-negative.
		if (ddx > ddy)
		{
			eps = ddy - (ddx >> 1);

			while (x1 != x2)
			{
				if (eps >= 0)
				{
					y1 += ystep;
					eps -= ddx;
				}

				x1 += xstep;
				eps += ddy;

				if (kind != -1)
				{
					if (isBlockedAt(x1, y1) != 0)
					{
						if (kind == 0)
						{
							return new int[]
							{
								x1, y1
							};
						}
						else
						{
							byte tileKind = extractKind(tileTypeAt(x1, y1));

							if (kind == 5)
							{
								if (tileKind == 1 || tileKind == 2)
								{
									return new int[]
									{
										x1, y1
									};
								}
							}
							else if (tileKind == kind)
							{
								return new int[]
								{
									x1, y1
								};
							}
						}
					}
				}
			}
		}
		else
		{
			eps = ddx - (ddy >> 1);

			while (y1 != y2)
			{
				if (eps >= 0)
				{
					x1 += xstep;
					eps -= ddy;
				}

				y1 += ystep;
				eps += ddx;

				if (kind != -1)
				{
					if (isBlockedAt(x1, y1) != 0)
					{
						if (kind == 0)
						{
							return new int[]
							{
								x1, y1
							};
						}
						else
						{
							byte tileKind = extractKind(tileTypeAt(x1, y1));

							if (kind == 5)
							{
								if (tileKind == 1 || tileKind == 2)
								{
									return new int[]
									{
										x1, y1
									};
								}
							}
							else if (tileKind == kind)
							{
								return new int[]
								{
									x1, y1
								};
							}
						}
					}
				}
			}
		}

		return new int[]
		{
			x2, y2
		};
	}

	/**
	 * Read cursor into the level file, shared by readByte across loadLevel, loadTileImages and
	 * loadTileRange.
	 */
	public static int			pLevelData;
	public byte[]       mapData              	= null;
	/**
	 * Second-layer tile ids row by row, 0 to 254 or 255 for empty; painted into the ring buffer
	 * and read by the collision tests.
	 */
	public static short[]		mapTiles;
	public static short[]		raw_tile_ids;

	// specific pathfinding data
	public static byte                 path_grid_size;
	/**
	 * Next-hop table between regions, N*N entries, laid out as in loadPathData.
	 */
	public static byte[] 			   neighbour_index_cache;
	public static byte[] 			   skip_link_cache;
	/**
	 * Four bounds per region at region * 4: min x, max x, min y, max y.
	 */
	public static short[]			   neighbour_path_cache;
	/**
	 * Node count of each region.
	 */
	public static byte[]			   line_of_sight_cache;
	/**
	 * Node x coordinates, one array per region.
	 */
	public static short[][] 		   neighbour_links;
	/**
	 * Node y coordinates, one array per region.
	 */
	public static short[][] 		   skip_entry_cache;
	/**
	 * Per-region next-node tables with count * count entries.
	 */
	public static byte[][]			   line_count_cache;

	/**
	 * Waypoints as region, node pairs written by walkRegions; path_node_count counts pairs, not
	 * shorts.
	 */
	public static short[] path_node_cache = new short [ 140 ];
	public static short path_node_count = 0;

	/**
	 * Nodes rejected by findNearestNode during its current call, up to five pairs.
	 */
	public static short[] bad_node_cache = new short [ 10 ];

	// cache the collision mask and collision data for this level
	public static byte[][] collision_masks;
	public static byte[]   collision_data;

	// level data

	public static short     map_width;	// width of the map in tiles
	public static short     map_height;	// height of the map in tiles

	public static int      map_pixel_width;
	public static int      map_pixel_height;

	// tile data

	public static int      view_x				= 0;
	/**
	 * view_x, view_y are the map column and row of the first buffered tile.
	 */
	public static int      view_y				= 0;

	/**
	 * Ring-buffer slot that holds tile view_x, view_y; both wrap, modulo 17 and 18.
	 */
	public static int      idx_x				= 0;
	public static int      idx_y				= 0;

	/**
	 * Camera position in map pixels; updateView brings the buffer in line with it.
	 */
	public static int      mapX;
	public static int      mapY;

	/**
	 * Camera position at the previous updateView, used to accumulate old_scroll_x and
	 * old_scroll_y.
	 */
	public static int      old_mapX;
	public static int      old_mapY;


	public static int      old_mapXi 				= 0;
	public static int      old_mapYi 				= 0;

	/**
	 * Sheet index of the second-layer tiles: 3, or 29 from level 6 on.
	 */
	public              int    tile_image_index			= 0;
	/**
	 * Next free slot in tile_images.
	 */
	public              short  cache_page				= 0;

	public static       int    col_left;	// number of the column that starts the top left corner of the view
	public static       int    row_top;	// number of the row that starts the top left corner of the view
	/**
	 * Pixel offsets that drawView's tile-by-tile branch subtracts together with col_left and
	 * row_top.
	 */
	public static       int    old_scroll_x;
	public static       int    old_scroll_y;

	// whether the view has already been positioned once
	public static boolean camera_set = false;

	// whether setClipRect() intersects with the full screen clip
	public static boolean clip_set = false;

	public static  int        max_scroll_x;	// maximum possible map scroll on x axis
	public static  int        max_scroll_y;	// maximum possible map scroll on y axis

	/**
	 * One image per distinct first-layer id.
	 */
	public static Image     		   image_list[]			= null;

	public static Graphics			   render_buffer		= null;
	/**
	 * The 187 by 198 ring buffer; render_buffer draws into it.
	 */
	public static Image			       buffer				= null;

	public static byte tile_image_indices[] = null;
	public static byte tile_ids[] = null;
	public static short tile_pos_x[] = null;
	public static short tile_pos_y[] = null;
	public static int tile_count = 0;

	public static short[] column_index = null;
	public static short[] row_index = null;
	/**
	 * Second-layer id to tile_images slot, -1 while the id is not cached.
	 */
	public static short[] image_cache_indices = null;
	public static Image[] tile_images = null;

	// the sprite data
	public static Unit		   sprites[];
	/**
	 * Companion units spawned by loadSprites, up to 20.
	 */
	public static Unit		   extraSprites[]		= new Unit[ 20 ];
	public static int          extraSpriteCount;
}
