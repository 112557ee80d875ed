package unnamed;

import Solvatec.Solvatec_2;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the MIDlet once per test JVM in MicroEmulator's headless runner, as the handset does.
final class Host
{
    static Solvatec_2 midlet;

    static synchronized Solvatec_2 start()
    {
        if(midlet == null)
        {
            Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                "--device", "org/microemu/device/default/samsung.xml", "Solvatec.Solvatec_2"});
            midlet = (Solvatec_2)MIDletBridge.getCurrentMIDlet();
        }
        return midlet;
    }
}
