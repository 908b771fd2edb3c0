package unnamed;

public class MoveController 
{
	private int blocker;
	public ScriptScene scene;

	public MoveController(ScriptScene parent)
	{
		super();
		scene = parent;
	}

	public boolean onBlocked(MapObject o, int blocker)
	{
		return false;
	}

	public final boolean isWalkable(MapObject o, int x, int y)
	{
		// Out-of-bounds cells are never walkable. An object with throughWalls may enter any in-bounds cell.
		if ((x >= 0) && (x < o.mapWidth) && (y >= 0) && (y < o.mapHeight))
		{
			if (o.throughWalls)
				return true;

			int index = y * o.mapWidth + x;

			if (o.cells[index] >= 7)
			{
				// Occupied cells hold entityId + 10, so this recovers the blocker's id. Codes 7 to
				// 9 give a negative value, which means no entity.
				blocker = (o.cells[index]) - 10;
				return false;
			}

			return true;
		}

		return false;
	}

	public void onIdle(MapObject o)
	{
	}

	public final void runTalk(MapObject o)
	{
		o.restoreFacing = o.direction;
		o.setFacing(o.talkFacing);
		this.scene.runCommands(o.commands, false);
	}

	public boolean place(MapObject o)
	{
		// Pixel to tile conversion: with cellSize 16, pixel 40 is tile 2.
		o.homeX = (short) (o.pixelX / Util.cellSize);
		o.homeY = (short) (o.pixelY / Util.cellSize);
		o.cellX = o.homeX;
		o.cellY = o.homeY;
		o.occupiedX = o.homeX;
		o.occupiedY = o.homeY;
		o.moving = false;
		o.restoreFacing = -1;

		// Remember the tile under the object and mark the cell as occupied
		o.coveredCode = o.cells[o.cellY * o.mapWidth + o.cellX];
		o.cells[o.cellY * o.mapWidth + o.cellX] = (byte) ((o.entityId) + 10);

		return false;
	}

	public void onStepEnd(MapObject o)
	{
	}

	public final boolean update(MapObject o)
	{
		// stepFrames counts the frames left in the step. The step ends once it drops below zero.
		if (o.moving && (--(o.stepFrames)) < 0)
		{
			o.moving = false;
			this.onStepEnd(o);
		}

		if (!o.moving)
		{
			if (o.talking)
			{
				runTalk(o);
				o.talking = false;

				return false;
			}

			if (o.restoreFacing != -1)
			{
				o.setFacing(o.restoreFacing);
				o.restoreFacing = -1;
			}

			o.stepY = 0;
			o.stepX = 0;
			blocker = -1;

			if (o.stepsLeft <= 0)
				onIdle(o);

			if (o.stepsLeft > 0)
			{
				o.moving = true;
				// A step lasts cellSize / speed frames of speed pixels each, exactly one
				// tile. For example, 16 / 4 gives 4 frames of 4 pixels.
				o.stepFrames =
						(short) (Util.cellSize / o.speed - 1);

				switch (o.direction)
				{
					case 0:
						// Move up.
						if (isWalkable(o, o.cellX, o.cellY - 1))
						{
							--o.cellY;
							o.stepY = (short) -o.speed;
						}
						break;

					case 1:
						// Move right.
						if (isWalkable(o, o.cellX + 1, o.cellY))
						{
							++o.cellX;
							o.stepX = (short) o.speed;
						}
						break;

					case 2:
						// Move down.
						if (isWalkable(o, o.cellX, o.cellY + 1))
						{
							++o.cellY;
							o.stepY = (short) o.speed;
						}
						break;

					case 3:
						// Move left.
						if (isWalkable(o, o.cellX - 1, o.cellY))
						{
							--o.cellX;
							o.stepX = (short) -o.speed;
						}
						break;
				}

				if ((o.stepX == 0) && (o.stepY == 0))
				{
					// Not moved
					if (o.direction >= 4 || !onBlocked(o, blocker))
						--o.stepsLeft;
				}
				else
				{
					// Move accepted

					// Restore old tile
					o.cells[o.occupiedY * o.mapWidth + o.occupiedX] = (byte) o.coveredCode;

					// Mark new cell as occupied
					o.coveredCode = o.cells[o.cellY * o.mapWidth + o.cellX];
					o.cells[o.cellY * o.mapWidth + o.cellX] = (byte) ((o.entityId) + 10);

					o.occupiedX = o.cellX;
					o.occupiedY = o.cellY;
					--o.stepsLeft;
				}
			}
		}

		if ((o.stepX == 0) && (o.stepY == 0))
			return false;

		o.pixelX += o.stepX;
		o.pixelY += o.stepY;
		return true;
	}
}
