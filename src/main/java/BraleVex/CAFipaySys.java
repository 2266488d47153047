package BraleVex;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public class CAFipaySys {
	boolean CheckEnv() {
		String env = "AJB_CAFIPAY_TRACE";

		/*
		 * On a Java virtual machine newer than 1.4 the environment variable
		 * is read directly. If it is not set, or the virtual machine is
		 * older, a file of the same name is looked for instead.
		 */

		String ver = System.getProperty("java.version");

		// The version tests come first so System.getenv is never called on a 1.3 or 1.4 virtual
		// machine.
		if (!ver.startsWith("1.3") && !ver.startsWith("1.4") && System.getenv(env) != null) {
			return true;
		}

		// A file of this name in the working directory also makes the check true.
		File traceFile = new File(env);

		return traceFile.exists();
	}

	// Reads the trace variable through the Windows command shell
	boolean CheckEnvOld() {
		boolean Rslt = false;

		String[] command = { "cmd.exe", "/y", "/c", "echo", "%AJB_CAFIPAY_TRACE%" };

		String str = null;
		Process p = null;

		try {
			p = Runtime.getRuntime().exec(command);

			BufferedReader buff = new BufferedReader(new InputStreamReader(
					p.getInputStream()));

			while (null != (str = buff.readLine())) {
				// An unset variable is echoed back literally, starting with '%', so any other line
				// means it is set.
				if (str.charAt(0) != '%') {
					Rslt = true;
				}
			}

			buff.close();
		}

		catch (IOException e) {
			// If cmd.exe cannot run, the result stays false.
			System.out.println("Error while executing the process : " + e);
		}

		finally {
			if (p != null)
				p.destroy();
		}

		return Rslt;
	}
}
