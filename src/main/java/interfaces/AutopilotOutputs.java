package interfaces;

/**
 * What the autopilot asks of the drone: the engine's thrust and the
 * inclinations (radians) of the wings and stabilizers.
 */
public interface AutopilotOutputs
{
    /**
     * A broken AutopilotStub answers zero for this and for every inclination.
     */
    float getThrust();
    float getLeftWingInclination();
    float getRightWingInclination();
    float getHorStabInclination();
    float getVerStabInclination();
}
