// Stand-in for the core library's FtpSetupOptions, which this project can't have: only the members netext calls.
package m.client.android.library.core.networks.commonnet;

public class FtpSetupOptions {
	public boolean isUseTransInfo = false;
}
