package interfaces;

/**
 * An autopilot steering a drone: it is told the configuration and the
 * drone's first inputs when the simulation starts, then the inputs after
 * each update, and answers each time with the outputs to apply.
 */
public interface Autopilot
{
    AutopilotOutputs simulationStarted(AutopilotConfig config,
            AutopilotInputs inputs);

    /**
     * Called after every update; the outputs it answers are applied to the drone next.
     */
    AutopilotOutputs timePassed(AutopilotInputs inputs);

    void simulationEnded();
}
