package unnamed;

public class MoveController 
{
	private int lastDir;
	public ScriptScene owner;

	public MoveController(ScriptScene parent)
	{
		super();
		owner = parent;
	}

	public boolean onInteract(MapObject o, int blocker)
	{
		return false;
	}

	public final boolean isWalkable(MapObject o, int x, int y)
	{
		// Out-of-bounds cells are never walkable. A selected object may enter any in-bounds cell.
		if ((x >= 0) && (x < o.mapWidth) && (y >= 0) && (y < o.mapHeight))
		{
			if (o.selected)
				return true;

			int index = y * o.mapWidth + x;

			if (o.cells[index] >= 7)
			{
				// Occupied cells hold entityId + 10, so this recovers the blocker's id. Codes 7 to
				// 9 give a negative value, which means no entity.
				lastDir = (o.cells[index]) - 10;
				return false;
			}

			return true;
		}

		return false;
	}

	public void onIdle(MapObject o)
	{
	}

	public final void finishMove(MapObject o)
	{
		o.facing = o.rank;
		o.setLane(o.power);
		this.owner.runCommands(o.data, false);
	}

	public boolean beginMove(MapObject o)
	{
		// Pixel to tile conversion: with cellSize 16, pixel 40 is tile 2.
		o.tileX = (short) (o.pixelX / Util.cellSize);
		o.tileY = (short) (o.pixelY / Util.cellSize);
		o.cellX = o.tileX;
		o.cellY = o.tileY;
		o.spriteX = o.tileX;
		o.spriteY = o.tileY;
		o.moved = false;
		o.facing = -1;

		// Remember the tile under the object and mark the cell as occupied
		o.tileCode = o.cells[o.cellY * o.mapWidth + o.cellX];
		o.cells[o.cellY * o.mapWidth + o.cellX] = (byte) ((o.entityId) + 10);

		return false;
	}

	public void onStepEnd(MapObject o)
	{
	}

	public final boolean updateMove(MapObject o)
	{
		// cellIndexX counts the frames left in the step. The step ends once it drops below zero.
		if (o.moved && (--(o.cellIndexX)) < 0)
		{
			o.moved = false;
			this.onStepEnd(o);
		}

		if (!o.moved)
		{
			if (o.attacking)
			{
				finishMove(o);
				o.attacking = false;

				return false;
			}

			if (o.facing != -1)
			{
				o.setLane(o.facing);
				o.facing = -1;
			}

			o.targetY = 0;
			o.targetX = 0;
			lastDir = -1;

			if (o.step <= 0)
				onIdle(o);

			if (o.step > 0)
			{
				o.moved = true;
				// A step lasts cellSize / baseType frames of baseType pixels each, exactly one
				// tile. For example, 16 / 4 gives 4 frames of 4 pixels.
				o.cellIndexX =
						(short) (Util.cellSize / o.baseType - 1);

				switch (o.rank)
				{
					case 0:
						// Move up.
						if (isWalkable(o, o.cellX, o.cellY - 1))
						{
							--o.cellY;
							o.targetY = (short) -o.baseType;
						}
						break;

					case 1:
						// Move right.
						if (isWalkable(o, o.cellX + 1, o.cellY))
						{
							++o.cellX;
							o.targetX = (short) o.baseType;
						}
						break;

					case 2:
						// Move down.
						if (isWalkable(o, o.cellX, o.cellY + 1))
						{
							++o.cellY;
							o.targetY = (short) o.baseType;
						}
						break;

					case 3:
						// Move left.
						if (isWalkable(o, o.cellX - 1, o.cellY))
						{
							--o.cellX;
							o.targetX = (short) -o.baseType;
						}
						break;
				}

				if ((o.targetX == 0) && (o.targetY == 0))
				{
					// Not moved
					if (o.rank >= 4 || !onInteract(o, lastDir))
						--o.step;
				}
				else
				{
					// Move accepted

					// Restore old tile
					o.cells[o.spriteY * o.mapWidth + o.spriteX] = (byte) o.tileCode;

					// Mark new cell as occupied
					o.tileCode = o.cells[o.cellY * o.mapWidth + o.cellX];
					o.cells[o.cellY * o.mapWidth + o.cellX] = (byte) ((o.entityId) + 10);

					o.spriteX = o.cellX;
					o.spriteY = o.cellY;
					--o.step;
				}
			}
		}

		if ((o.targetX == 0) && (o.targetY == 0))
			return false;

		o.pixelX += o.targetX;
		o.pixelY += o.targetY;
		return true;
	}
}
