/*
 * Passes an IP address to the firewall of a supported proxy software. The mode, software name and
 * reason are cached in static fields read from the configuration. Creating an instance or calling
 * loadCache fills that cache; until then ENABLED is false, so block returns at once. block acts
 * only in "software" mode and picks its target by the lowercased software name.
 */
package valvolix.foxgate.utils.firewalls;

import valvolix.foxgate.utils.SharedFunctions;

public class FirewallModule extends SharedFunctions {

    private static boolean ENABLED = false;
    private static String TYPE = "DISABLE";
    private static String SOFTWARE = "VELOFLAME";
    private static String REASON = "[FoxGate] The connection was denied!";

    public FirewallModule() {

        loadCache();

    }

    public static void loadCache() {

        TYPE = file.getFW().getType();
        // Any type other than "disable", in any letter case, turns blocking on, so the default
        // "DISABLE" gives false.
        ENABLED = !"disable".equalsIgnoreCase(TYPE);
        SOFTWARE = file.getFW().getSoftware().getType();
        REASON = file.getFW().getSoftware().getReason();

    }

    public static void block(String ip) {

        if (!ENABLED) return;

        if (TYPE.equalsIgnoreCase("software")) {
            
            try {

                // Names match in any case: "FlameCord" becomes "flamecord" and passes REASON
                // along, while an unknown name matches no case and blocks nothing.
                switch (SOFTWARE.toLowerCase()) {

                    case "veloflame":
                        VeloFlameFW.block(ip);
                        break;

                    case "flamecord":
                        FlameCordFW.block(ip, REASON);

                }
                
            } catch (Throwable exception) {
                
                logger.severe("[FIREWALL] An error occurrs in execute firewall! Check if");
                logger.severe("[FIREWALL] everything it's right before using this module.");
                logger.severe("[FIREWALL] Error: " + exception.getMessage());
                
                // Catching Throwable also takes in Errors, such as a firewall class that fails to
                // load, and the stack trace prints only when both debug flags are set.
                if (DEBUG && DEBUG_ACTIONS) {
                    
                    exception.printStackTrace();
                    
                }
                
            }

        }

    }

}
