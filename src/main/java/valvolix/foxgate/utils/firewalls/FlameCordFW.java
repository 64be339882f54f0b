/*
 * Adds an IP, with a reason, to FlameCord's antibot firewall, using the FlameCord instance cached
 * once when the enum class is first set up.
 */
package valvolix.foxgate.utils.firewalls;

import dev._2lstudios.flamecord.FlameCord;

import valvolix.foxgate.utils.SharedFunctions;

public enum FlameCordFW {
    
    INSTANCE;
    
    private static final FlameCord flame = FlameCord.getInstance();
    
    protected static void block(String ip, String reason) {
        
        try {
            
            // Returns early while the antibot firewall is off; any throwable is swallowed and
            // printed only under both debug flags.
            if (!flame.getFlameCordConfiguration().isAntibotFirewallEnabled()) return;
            
            flame.getAddressDataManager().getAddressData(ip).firewall(reason);
            
        } catch (Throwable exception) {
            
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_ACTIONS)
                exception.printStackTrace();
            
        }
        
    }
    
}
