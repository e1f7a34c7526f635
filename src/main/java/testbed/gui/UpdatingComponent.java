package testbed.gui;

/** A component that shows the state of the world, refreshed by update(). */
public interface UpdatingComponent {
	/**
	 * Called by RendererTimerListener on every renderer tick.
	 */
	void update();
}
