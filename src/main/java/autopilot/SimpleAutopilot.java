/*
 * A fixed-output autopilot that also serves as its own outputs object, so simulationStarted and
 * timePassed both return this. Construction builds an AutopilotGUI with a back-reference to this
 * object; the GUI reads image and config to draw the camera view, and calls setTask when a task is
 * picked. simulationStarted must run before timePassed, because the GUI refresh reads
 * config.getNbColumns(). simulationEnded disposes the GUI and drops it, after which logging and
 * refreshes do nothing.
 */
package autopilot;

import interfaces.Autopilot;
import interfaces.AutopilotConfig;
import interfaces.AutopilotInputs;
import interfaces.AutopilotOutputs;

import shared.CustomMath;

public class SimpleAutopilot implements Autopilot, AutopilotOutputs
{
    /**
     * Enumeration of the tasks available.
     */
    protected static enum AutopilotTask
    {
        NONE;

        @Override
        public String toString()
        {
            switch(this)
            {
            case NONE:
                return "No task";
            default:
                return "UNDEFINED TASK";
            }
        }
    };

    private AutopilotInputs inputs;
    protected AutopilotConfig config;
    private AutopilotGUI gui;
    
    protected byte[] image;
    protected final static AutopilotTask defaultTask = AutopilotTask.NONE;
    
    private AutopilotTask task;

    public SimpleAutopilot() 
    {
        // A one-pixel RGB placeholder until simulationStarted supplies the real camera image.
        image = new byte[3];
        this.gui = new AutopilotGUI(this);
        // The task is set after the GUI exists, so this default wins over any selection made while
        // the GUI was being built.
        this.task = defaultTask;
    }

    @Override
    public AutopilotOutputs simulationStarted(
            AutopilotConfig config, AutopilotInputs inputs) 
    {
        this.inputs = inputs;
        this.config = config;
        this.image = this.inputs.getImage();
        return this;
    }

    @Override
    public AutopilotOutputs timePassed(AutopilotInputs inputs)
    {
        this.inputs = inputs;
        // Steps whose elapsed time is at most epsilon (1e-6) keep the previous image and skip the
        // GUI refresh.
        if(this.inputs.getElapsedTime() > CustomMath.epsilon)
        {
            this.image = this.inputs.getImage();
            updateGui();
        }
        return this;
    }

    @Override
    public void simulationEnded() 
    {
        if(this.gui != null)
        {
            this.gui.onExit();
            this.gui = null;
        }
    }
    
    private void log(String message)
    {
        if(this.gui != null)
        {
            this.gui.log(message);
        }
    }
    
    protected void setTask(AutopilotTask task)
    {
        this.task = task;
    }
    
    @Override
    public float getThrust() 
    {
        return 10f;
    }
    
    @Override
    public float getLeftWingInclination() 
    {
        // Inclinations are returned in radians; for example, 10 degrees gives about 0.1745.
        return (float) Math.toRadians(10);
    }
    
    @Override
    public float getRightWingInclination()
    {
        return (float) Math.toRadians(20);
    }
    
    @Override
    public float getHorStabInclination()
    {
        return (float) Math.toRadians(0);
    }
    
    @Override
    public float getVerStabInclination()
    {
        return 0f;
    }
    
    private void updateGui()
    {
        if(this.gui != null)
        { 
            this.gui.update();
        }
    }
}
