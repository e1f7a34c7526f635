package interfaces;

import autopilot.SimpleAutopilot;

/**
 * This class is used to create the autopilot for the simulator.
 * Autopilot code goes here!
 */
public class AutopilotFactory
{
    /**
     * This method is called when the simulator is ready to run the simulation.
     * It should return the created autopilot. This is the only method to
     * modify.
     */
    public static Autopilot createAutopilot()
    {
        // Every call creates a new autopilot together with its own GUI window.
        return new SimpleAutopilot();
    }
}
