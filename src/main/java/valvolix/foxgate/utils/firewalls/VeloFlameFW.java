/*
 * Adds an IP to VeloFlame's firewall module, using the VeloFlame instance cached when the enum
 * class is first set up, and does nothing while that module is disabled.
 */
package valvolix.foxgate.utils.firewalls;

import com.arkflame.veloflame.VeloFlame;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import valvolix.foxgate.utils.InetAddresses;
import valvolix.foxgate.utils.SharedFunctions;

public enum VeloFlameFW {
    
    INSTANCE;
    
    private static final VeloFlame velo = VeloFlame.getInstance();
    
    protected static void block(String ip) {
        
        try {
            
            if (!velo.getModuleManager().getFirewallModule().isEnabled()) return;
            
            // The string is parsed into an address and wrapped with port 0, because add takes a
            // socket address; a string that fails to parse throws into the catch below.
            InetAddress address = InetAddresses.forString(ip);
            InetSocketAddress socket = new InetSocketAddress(address, 0);
            
            velo.getModuleManager().getFirewallModule().add(socket);
            
        } catch (Throwable exception) {
            
            if (SharedFunctions.DEBUG && SharedFunctions.DEBUG_ACTIONS)
                exception.printStackTrace();
            
        }
        
    }
    
}
