/*
 * Stand-in for an outside autopilot in socket mode: not part of the testbed, only something for
 * `TestbedGUI PORT` to talk to. Run it with `java stubs/RemoteAutopilot.java PORT` once the testbed
 * waits. It reads the messages that testbed.AutopilotStub writes (the config, then the inputs after
 * each update) and answers each inputs with outputs from a small level-flight controller: thrust to
 * hold a speed, wing inclination to carry the weight, the horizontal stabilizer from the pitch and
 * a difference between the wings from the roll. It ends when the testbed closes the connection.
 */

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class RemoteAutopilot {
    private static final double targetSpeed = 15;

    public static void main(String[] args) throws IOException {
        try (Socket socket = new Socket("localhost", Integer.parseInt(args[0]))) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            float[] config = new float[13];
            for (int i = 0; i < config.length; i++)
                config[i] = in.readFloat();
            int columns = in.readInt(), rows = in.readInt();
            double gravity = config[0], mass = config[3] + 2 * config[4] + config[5];
            double maxThrust = config[6], maxAOA = config[7], wingLiftSlope = config[8];
            System.out.println("Connected: camera " + columns + "x" + rows + ", max thrust " + maxThrust);
            double speed = targetSpeed;
            double[] last = null;
            for (int update = 0; ; update++) {
                double[] inputs = new double[7];
                try {
                    for (int i = 0; i < inputs.length; i++)
                        inputs[i] = in.readFloat();
                } catch (EOFException e) {
                    System.out.println("The testbed closed the connection.");
                    return;
                }
                in.readFully(new byte[in.readInt()]);
                double pitch = inputs[4], roll = inputs[5], elapsed = inputs[6];
                double verticalSpeed = 0;
                if (last != null && elapsed > 0) {
                    double dx = inputs[0] - last[0], dy = inputs[1] - last[1], dz = inputs[2] - last[2];
                    speed = Math.sqrt(dx * dx + dy * dy + dz * dz) / elapsed;
                    verticalSpeed = dy / elapsed;
                }
                last = inputs;
                if (update % 100 == 0)
                    System.out.printf("Position (%.2f, %.2f, %.2f)%n", inputs[0], inputs[1], inputs[2]);
                double thrust = Math.max(0, Math.min(maxThrust, (targetSpeed - speed) * mass));
                // Lift on the two wings, slope * inclination * speed^2 each, carries the weight, within
                // the max AOA; the wings then differ by the roll and the stabilizer turns by the pitch.
                double wing = Math.min(0.8 * maxAOA, mass * gravity / (2 * wingLiftSlope * speed * speed) - 0.3 * verticalSpeed);
                out.writeFloat((float) thrust);
                out.writeFloat((float) (wing + 0.2 * roll));
                out.writeFloat((float) (wing - 0.2 * roll));
                out.writeFloat((float) (0.5 * pitch));
                out.writeFloat(0);
                out.flush();
            }
        }
    }
}
