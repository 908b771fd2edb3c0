package unnamed;

public final class PlayerController extends MoveController
{

	public PlayerController(ScriptScene scene)
	{
		super(scene);
	}

	public final boolean onInteract(MapObject o, int blocker)
	{
		o.dead = true;
		o.setVariant(((byte) 0));

		// blocker is negative when the cell is not an entity, so only entities are turned. They
		// are turned to face the player, using the opposite of rank.
		if (blocker >= 0)
		{
			super.owner.setSpriteDirection(blocker, (o.rank + 2) % 4);
		}

		return false;
	}

	public final void onIdle(MapObject o)
	{
		if (o.updateNeeded)
		{
			o.step = 1;
			o.rank = ((byte) ((o.rank + 2) % 4));
			o.updateNeeded = false;
		}
		else
		{
			if (super.owner.shaking)
			{
				return;
			}

			o.step = 1;

			// Key 5 changes stage only for entity 0. That press does not move the player.
			if (Input.isPressed(5, false) && o.entityId == 0)
			{
				o.step = 0;
				Input.consume();
				super.owner.changeStage(1);
			}
			else if (Input.isPressed(0, false))
				o.rank = ((byte) 0);
			else if (Input.isPressed(1, false))
				o.rank = ((byte) 1);
			else if (Input.isPressed(2, false))
				o.rank = ((byte) 2);
			else if (Input.isPressed(3, false))
				o.rank = ((byte) 3);
			else
				o.step = 0;
		}

		if (o.step != 0)
		{
			o.setVariant(((byte) 1));
			o.setLane(o.rank);
			o.dead = false;
			
			return;
		}

		o.setVariant(((byte) 0));
	}

	public final boolean beginMove(MapObject o)
	{
		o.updateNeeded = false;
		o.dead = true;
		super.owner.centerCamera();
		return super.beginMove(o);
	}

	public final void onStepEnd(MapObject o)
	{
		// dead guards onStepEnd so it runs once per step. It is cleared when a new step starts in
		// onIdle.
		if (!o.dead)
		{
			o.dead = true;

			if (super.owner.runTriggerAt(o.cellX, o.cellY))
			{
				Input.consume();
			}
			else
			{
				super.owner.redrawMap();
			}
		}
	}

}
