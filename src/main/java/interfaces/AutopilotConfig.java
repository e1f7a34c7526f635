package interfaces;

/**
 * The constants of the simulation, as the autopilot is told them. Angles are
 * in radians.
 */
public interface AutopilotConfig
{
    float getGravity();
    float getWingX();
    float getTailSize();
    float getEngineMass();
    float getWingMass();
    float getTailMass();
    float getMaxThrust();
    float getMaxAOA();
    float getWingLiftSlope();
    float getHorStabLiftSlope();
    float getVerStabLiftSlope();
    float getHorizontalAngleOfView();
    float getVerticalAngleOfView();
    /**
     * The camera image's size in pixels; each image then holds nbColumns * nbRows * 3 bytes.
     */
    int getNbColumns();
    int getNbRows();
}
