/*
 * Caches the NullCordX API instance when the enum class is first set up; block only asks whether
 * NullCordX is disabled and then returns.
 */
package valvolix.foxgate.utils.firewalls;

import net.shieldcommunity.nullcordx.api.NullCordX;
import net.shieldcommunity.nullcordx.api.NullCordXApi;

import valvolix.foxgate.utils.SharedFunctions;

public enum NullCordXFW {
    
    INSTANCE;
    
    private static final NullCordX ncx = NullCordXApi.getInstance();
    
    protected static void block(String ip, String reason) {
        
        try {
            
            if (ncx.isDisabled()) return;
            
        } catch (Throwable exception) {
            
            // Throwables from the API call are swallowed, with a stack trace only when both debug
            // flags are set.
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_ACTIONS)
                exception.printStackTrace();
            
        }
        
    }
    
}
