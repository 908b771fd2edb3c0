package unnamed;

public final class PlayerController extends MoveController
{

	public PlayerController(ScriptScene scene)
	{
		super(scene);
	}

	public final boolean onBlocked(MapObject o, int blocker)
	{
		o.stepDone = true;
		o.setMotion(((byte) 0));

		// blocker is negative when the cell is not an entity, so only entities are turned. They
		// are turned to face the player, using the opposite of its direction.
		if (blocker >= 0)
		{
			super.scene.talkTo(blocker, (o.direction + 2) % 4);
		}

		return false;
	}

	public final void onIdle(MapObject o)
	{
		if (o.turnPending)
		{
			o.stepsLeft = 1;
			o.direction = ((byte) ((o.direction + 2) % 4));
			o.turnPending = false;
		}
		else
		{
			if (super.scene.shaking)
			{
				return;
			}

			o.stepsLeft = 1;

			// Key 5 changes stage only for entity 0. That press does not move the player.
			if (Input.isPressed(5, false) && o.entityId == 0)
			{
				o.stepsLeft = 0;
				Input.consume();
				super.scene.changeStage(1);
			}
			else if (Input.isPressed(0, false))
				o.direction = ((byte) 0);
			else if (Input.isPressed(1, false))
				o.direction = ((byte) 1);
			else if (Input.isPressed(2, false))
				o.direction = ((byte) 2);
			else if (Input.isPressed(3, false))
				o.direction = ((byte) 3);
			else
				o.stepsLeft = 0;
		}

		if (o.stepsLeft != 0)
		{
			o.setMotion(((byte) 1));
			o.setFacing(o.direction);
			o.stepDone = false;
			
			return;
		}

		o.setMotion(((byte) 0));
	}

	public final boolean place(MapObject o)
	{
		o.turnPending = false;
		o.stepDone = true;
		super.scene.centerCamera();
		return super.place(o);
	}

	public final void onStepEnd(MapObject o)
	{
		// stepDone guards onStepEnd so it runs once per step. It is cleared when a new step starts in
		// onIdle.
		if (!o.stepDone)
		{
			o.stepDone = true;

			if (super.scene.runTriggerAt(o.cellX, o.cellY))
			{
				Input.consume();
			}
			else
			{
				super.scene.redrawMap();
			}
		}
	}

}
