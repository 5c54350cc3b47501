import java.net.InetAddress;
import java.util.Vector;

import com.motorola.aaa.AAAConfig;
import com.motorola.aaa.AAAPrincipal;
import com.motorola.aaa.AAARealmInformation;

/**
 * Logs a user in as an application does: Login <user> <password> <realm> <group> [host IP].
 * The local realm comes from localrealm in aaa_api.conf (or -Dlocalrealm=...).
 */
public class Login {
	public static void main(String[] args) throws Exception {
		AAAConfig.setConfigFileAndLoad("aaa_api.conf");
		AAARealmInformation.setHostIpAddress(args.length > 4 ? InetAddress.getByName(args[4]) : InetAddress.getLocalHost());
		if (!args[2].equalsIgnoreCase(AAARealmInformation.getLocalHostRealm()))
			AAARealmInformation.addRemoteRealm(args[2]); // a trusted realm: its users log in with Kerberos
		AAAPrincipal user = AAAPrincipal.getNewPrincipal(args[0], args[1].getBytes(), args[2]);
		if (!user.authenticate(true)) {
			System.out.println("Login of " + args[0] + "@" + args[2] + " failed");
			return;
		}
		Vector<String> groups = user.getGroups();
		System.out.println("Login of " + user.getUsername() + "@" + user.getRealm() + " succeeded");
		System.out.println("Groups: " + groups);
		System.out.println("Member of " + args[3] + ": " + user.isMemberOfGroup(args[3]));
		user.logOff();
	}
}
