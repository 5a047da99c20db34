/*
 * Stand-in for the ProcessFactory of CDT's native plug-in (cdt.core.native), which no package
 * registry serves. It holds only what org.eclipse.cdt.utils.CPPFilt calls: getFactory() and
 * exec(String[] cmd, String[] env), here through Runtime.exec.
 */
package org.eclipse.cdt.utils.spawner;

import java.io.IOException;

public class ProcessFactory {

	private static final ProcessFactory instance = new ProcessFactory();

	public static ProcessFactory getFactory() {
		return instance;
	}

	public Process exec(String[] cmdarray, String[] envp) throws IOException {
		return Runtime.getRuntime().exec(cmdarray, envp);
	}
}
