/*
 * Holds the method names that the bridge calls on the Unity receiver object. The register names
 * reuse the login names, so Unity cannot tell a registration from a login.
 */
package kings.sword.excalibur;

public class BridgeUtill {

	public static final String SDK2UNITYINITSUCCESS_STRING = "onSdkInitFinish";
	public static final String SDK2UNITYLOGINFAIL_STRING = "onCancelLogin";
	public static final String SDK2UNITYLOGINSUCCESS_STRING = "onLoginFinish";
	public static final String SDK2UNITYLOGOUTSUCCESS_STRING = "OnSdk2UnityLogout";
	/**
	 * This is the same callback as a cancelled login.
	 */
	public static final String SDK2UNITYREGISTERFAIL_STRING = "onCancelLogin";
	public static final String SDK2UNITYREGISTERSUCCESS_STRING = "onLoginFinish";
    public static final String SDK2UNITYDEBUG_STRING = "OnSdk2UnityDebug";
}
