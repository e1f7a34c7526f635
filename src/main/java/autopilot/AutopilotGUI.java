package autopilot;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Swing window that shows the autopilot's camera image, a task selector, a timestamped log and a
 * quit button, stacked one per row in a single column.
 */
public class AutopilotGUI
{
    private JFrame frame;
    private JLabel view;
    private JComboBox<String> comboBox;
    private JTextArea log;
    private boolean logEmpty;
    public final SimpleAutopilot autopilot;
    /**
     * Time in seconds (from System.nanoTime) before which update() does not redraw the camera
     * view.
     */
    private double nextUpdate = 0;
    private JPanel panel;
    /**
     * Next free grid row; each call to addComponent(component, weighty) takes one row, so the call
     * order sets the top-to-bottom order.
     */
    private int row = 0;

    private static final int windowWidth = 250;
    private static final int windowHeight = 400;
    /**
     * Maximum number of camera redraws per second done by update().
     */
    public static final double FPS = 60;

    public AutopilotGUI(SimpleAutopilot autopilot)
    {
        frame = new JFrame("Simple autopilot");
        view = new JLabel();
        comboBox = new JComboBox<String>();
        log = new JTextArea();
        logEmpty = true;
        nextUpdate = System.nanoTime() / 1e9;
        panel = new JPanel(new GridBagLayout());
        this.autopilot = autopilot;

        JPanel cameraPanel = new JPanel(new GridBagLayout());
        addComponent(cameraPanel, view, 0, 0, 1, 1, 0, 0,
                GridBagConstraints.NONE);
        cameraPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createLineBorder(Color.black), "Camera view"));
        addComponent(cameraPanel, 0);

        for (SimpleAutopilot.AutopilotTask task
                : SimpleAutopilot.AutopilotTask.values())
        {
            comboBox.addItem(task.toString());
        }
        comboBox.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e) {
                onSelection();
            }
        });
        // The listener is already registered, so this call may run onSelection() and log the task
        // choice before the log area is configured.
        comboBox.setSelectedItem(SimpleAutopilot.defaultTask.toString());
        addComponent(comboBox, 0);

        log.setLineWrap(true);
        log.setEditable(false);
        log.setBorder(BorderFactory.createLineBorder(Color.black));
        log("Started autopilot!");
        // Weight 1 makes the log the only row that grows vertically when the window is resized.
        addComponent(new JScrollPane(log), 1);

        JButton quitButton = new JButton("Quit");
        quitButton.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                onExit();
            }
        });
        addComponent(quitButton, 0);

        frame.setContentPane(panel);
        // pack() computes the preferred sizes, and setSize below then replaces them with the fixed
        // window size.
        frame.pack();
        frame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent event)
            {
                onExit();
            }
        });
        frame.setBackground(Color.white);
        frame.setSize(windowWidth, windowHeight);
        frame.setVisible(true);
    }

    /**
     * Called when the task selection combobox is modified.
     */
    private void onSelection()
    {
        // The combo box items were added in enum order, so the selected index maps directly to the
        // enum constant.
        SimpleAutopilot.AutopilotTask task
                = SimpleAutopilot.AutopilotTask.values()[
                      comboBox.getSelectedIndex()];
        autopilot.setTask(task);
        log("Set task to \"".concat(task.toString()).concat("\""));
    }

    /**
     * Called when the window is closed.
     */
    protected void onExit()
    {
        frame.dispose();
    }

    /**
     * Called when the simulation updates. Update the GUI.
     */
    protected void update()
    {
        double currentTime = System.nanoTime() / 1e9;
        // Rate limit: a redraw happens only once the scheduled time is reached.
        if(currentTime >= nextUpdate)
        {
            // Advancing from the previous schedule keeps a steady cadence, and max() stops backlog
            // bursts after a stall. For example, at 60 FPS the step is 1/60 ≈ 0.0167 s.
            nextUpdate = Math.max(currentTime, nextUpdate + 1 / FPS);
            // The height is derived from the array length, so autopilot.image must hold 3 bytes
            // per pixel for the configured column count.
            view.setIcon(new ImageIcon(arrayToBufferedImage(
                    autopilot.image, autopilot.config.getNbColumns(), true)));
        }
    }

    /**
     * Convert an RGB array into a buffered image, that can be displayed on the
     * GUI.
     * @param image The image array.
     * @param width The image width.
     * @param border If true, add a 1-pixel border on each side of the image.
     * @return A buffered image corresponding to the given array.
     */
    private static BufferedImage arrayToBufferedImage(byte[] image, int width,
            boolean border)
    {
        // Three bytes per pixel. For example, 600 bytes with width 10 give height 20; integer
        // division drops any incomplete trailing row.
        int height = image.length / 3 / width;
        BufferedImage buffer = new BufferedImage(width + (border?2:0),
                height + (border?2:0), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Bytes are treated as R, G, B in that order. The & 0xFF masks undo Java's signed
                // byte so values map to 0 to 255.
                buffer.setRGB(x+(border?1:0), y+(border?1:0),
                        ((image[3 * (y * width + x)] & 0xFF) << 16) |
                        ((image[3 * (y * width + x) + 1] & 0xFF) << 8) |
                        (image[3 * (y * width + x) + 2] & 0xFF));
            }
        }
        return buffer;
    }

    /**
     * Displays a given string to the GUI log, prefixed with the current time.
     * @param message The string to display.
     */
    protected void log(String message)
    {
        // A newline is added only between entries, so the text never starts with an empty line.
        if(!logEmpty)
        {
            log.append("\n");
        }
        logEmpty = false;
        log.append("[");
        log.append(new SimpleDateFormat("HH:mm:ss")
                .format(new Timestamp(System.currentTimeMillis())));
        log.append("] ");
        log.append(message);
        // Moving the caret to the end keeps the scroll pane showing the newest entry.
        log.setCaretPosition(log.getText().length());
    }

    /**
     * Add a component to the GUI.
     * @param component The component to add.
     * @param weighty The factor of space allocation. If 0, the component should
     * not be expanded vertically if the window is resized.
     */
    private void addComponent(Component component, double weighty)
    {
        // A weight of 0 stretches the component only horizontally. Any other weight also fills
        // vertically.
        addComponent(panel, component, 0, row++, 1, 1, 1, weighty,
                (weighty==0?GridBagConstraints.HORIZONTAL:
                        GridBagConstraints.BOTH));
    }

    private static void addComponent(JPanel panel, Component component,
            int gridx, int gridy, int gridwidth, int gridheight, double weightx,
            double weighty, int fill)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = gridx;
        c.gridy = gridy;
        c.gridwidth = gridwidth;
        c.gridheight = gridheight;
        c.weightx = weightx;
        c.weighty = weighty;
        c.fill = fill;
        panel.add(component, c);
    }
}
