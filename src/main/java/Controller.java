// The movement state of a map sprite.
public final class Controller
{
	// 0 idle, 1 following a path, 2 stop now.
	public int mode;
	// The mode to return to when the path is done.
	public int returnMode;
	// The sprite that this controller moves.
	public Sprite target;

	public Controller(Sprite owner)
	{
		// The target is set once here; mode starts at 0, idle.
		this.target = owner;
	}
}
