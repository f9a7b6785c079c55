/*
 * Detects the host operating system and CPU architecture from the JVM's system properties, and
 * uses those checks to pick platform-specific external commands. The commands flush disks, install
 * init scripts, set the system clock, and install, start, stop and tune a background service.
 * Every command runs through ProcessBuilder or Runtime.exec, and the caller blocks on waitFor, so
 * each method returns only after its child processes finish. On Windows the service executable is
 * exeFolder plus serviceName plus "64.exe" or "32.exe", chosen by is64Bit. Several methods also
 * pause for a fixed time after their commands.
 */
package components.base.utils;

import components.base.mapper.DateTimeAdapter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlatformUtils {

	/**
	 * These are read once when the class loads, and every check below does a case-insensitive
	 * substring test on these cached values.
	 */
	static String osName    = System.getProperty("os.name");
	static String osArch    = System.getProperty("os.arch");
	static String osVersion = System.getProperty("os.version");

	public static boolean isWindows() {
		return osName.toLowerCase().indexOf("win") >= 0;
	}
	
	public static boolean isRaspberry() {
		// Also requires isUnix, so an ARM Windows host is not treated as Raspberry; any
		// architecture containing "arm", such as "armv7l", matches.
		return (isUnix() && (osArch.toLowerCase().indexOf("arm") >= 0));
	}

	public static boolean is64Bit() {
		// Plain substring test on the architecture: "amd64" gives true, "x86" gives false.
		return (osArch.toLowerCase().indexOf("64") >= 0);
	}

	public static boolean isMac() {
		return osName.toLowerCase().indexOf("mac") >= 0;
	}

	public static boolean isUnix() {
		// Linux matches via "nux" and AIX via "aix"; names like "SunOS" or "Mac OS X" contain none
		// of these, so they are not counted as Unix here.
		return (
			(osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0||
			osName.toLowerCase().indexOf("aix") >= 0));
	}

	public static boolean isSolaris() {
		return osName.toLowerCase().indexOf("sunos") >= 0;
	}
		
	public static void flushDisk() throws Exception {

		Process process = null;
		
				
		// Only Raspberry hosts run sync; on other platforms the call returns without doing
		// anything.
		if (isRaspberry()) {
			process = new ProcessBuilder("sync").start();
			process.waitFor();
		}
	}
		
	public static void updateScripts(String installDir, String serviceName) throws Exception {
		
		Process updateProcess = null;

		if (FileUtils.exists(installDir)) {
			// Raspberry is tested before the generic Unix branch because a Raspberry host also
			// satisfies isUnix and must get the rpi script.
			if (isRaspberry()) {
				// Nothing happens unless the script exists, e.g. installDir "/opt/app" with
				// serviceName "svc" needs /opt/app/rpi/svc.
				if (FileUtils.exists(installDir+"/rpi") && FileUtils.exists(installDir+"/rpi/"+serviceName)) {
					FileUtils.copy(installDir+"/rpi/"+serviceName, "/etc/init.d/"+serviceName, true);
					
					// chmod must follow the copy so the installed init script is executable;
					// systemctl daemon-reload then runs so the changed script is picked up.
					updateProcess = new ProcessBuilder("chmod", "+x", "/etc/init.d/"+serviceName).start();
					updateProcess.waitFor();
				
					updateProcess = new ProcessBuilder("systemctl", "daemon-reload").start();
					updateProcess.waitFor();
				}
			} else if (isUnix()) {
				if (FileUtils.exists(installDir+"/linux") && FileUtils.exists(installDir+"/linux/"+serviceName)) {
					FileUtils.copy(installDir+"/linux/"+serviceName, "/etc/init.d/"+serviceName, true);
					
					updateProcess = new ProcessBuilder("chmod", "+x", "/etc/init.d/"+serviceName).start();
					updateProcess.waitFor();
					
					// Unlike the Raspberry branch, a failure to run systemctl here is swallowed,
					// so the script update still completes on hosts without it.
					try {
						updateProcess = new ProcessBuilder("systemctl", "daemon-reload").start();
						updateProcess.waitFor();
					} catch (Exception systemctlException) {
						
					}
				}
			}
		}		
	}

	public static void setMaschineDate(Date date) throws Exception {

		// Unix is checked first; hosts matching neither check, such as Mac or Solaris, leave the
		// clock unchanged.
		if (isUnix()) {
			setUnixDate(date);
		} else if (isWindows()) {
			setWindowsDate(date);
		}
	}

	public static void setUnixDate(Date date) throws Exception {
    	Process process = null;

		// The date text comes from DateTimeAdapter and is passed unchanged as the argument of date
		// --set.
		String ts = new DateTimeAdapter().marshal(date);
				
		process = Runtime.getRuntime().exec(new String [] { "date", "--set", ts });
		process.waitFor();
	}

	public static void setWindowsDate(Date date) throws Exception {
    	Process process = null;

		// Date and time are set by two separate cmd calls, date first and then time, both
		// formatted in the JVM's default time zone.
		process = Runtime.getRuntime().exec(new String [] { "cmd", "/C", "date", new SimpleDateFormat("yyyy-MM-dd").format(date)});
		process.waitFor();

		process = Runtime.getRuntime().exec(new String [] { "cmd", "/C", "time", new SimpleDateFormat("HH:mm:ss").format(date)});
		process.waitFor();
	}

	public static int restartService(String exeFolder, String serviceName) throws Exception {
		// The stop exit code is ignored; the fixed ten-second pause separates stop from start, and
		// only start's exit code is returned.
		stopService(exeFolder, serviceName);
		Thread.sleep(10000);
		return startService(exeFolder, serviceName);
	}

	
	public static int stopService(String exeFolder, String serviceName) throws Exception {
		ProcessBuilder pb    = null;
		
		if (isUnix()) {
			// On Unix the init script is driven through the service command, and exeFolder is used
			// only on Windows.
			pb       = new ProcessBuilder("service", serviceName, "stop");
		} else if (isWindows()) {
			if(is64Bit()) { 
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"64.exe", "//SS/"+serviceName);
			} else {
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"32.exe", "//SS/"+serviceName);
			}
		}

		Process process = pb.start();
		process.waitFor();
		// An extra one-second pause after the stop command exits, before its exit code is read.
		Thread.sleep(1000);
		return process.exitValue();		
	}

	
	public static int startService(String exeFolder, String serviceName) throws Exception {
		ProcessBuilder pb    = null;
		
		if (isUnix()) {
			pb       = new ProcessBuilder("service", serviceName, "start");
		} else if (isWindows()) {
			if(is64Bit()) { 
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"64.exe", "//ES/"+serviceName);
			} else {
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"32.exe", "//ES/"+serviceName);
			}
		}

		Process process = pb.start();
		process.waitFor();
		return process.exitValue();		
	}

	
	public static void installService(String exeFolder, String name, String description, String startClass, String serviceName, String jarFileName, String maxHeapSize) throws Exception {

		ProcessBuilder pb    = null;
		
		if (isUnix()) {
			// On Unix installation only registers the existing init script named serviceName for
			// the default runlevels; the remaining arguments are used on Windows only.
			pb = new ProcessBuilder("update-rc.d", serviceName, "defaults");
			Process updateProcess = pb.start();
			updateProcess.waitFor();
		} else if (isWindows()) {
			if(is64Bit()) { 
				// The //DS/ call runs first and must finish, followed by a one-second pause,
				// before the //IS/ install call is built.
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"64.exe", "//DS/"+serviceName);
			} else {
				pb = new ProcessBuilder(exeFolder+"/"+serviceName+"32.exe", "//DS/"+serviceName);
			}
			Process updateProcess = pb.start();
			updateProcess.waitFor();

			Thread.sleep(1000);
			
			if(is64Bit()) { 
				// 64-bit installs load the server jvm.dll from the bundled jre folder and include
				// a description; the 32-bit variant below uses the client jvm.dll and passes no
				// description.
				pb = new ProcessBuilder(exeFolder+                         // Where service64.exe resides
					"\\"+serviceName+"64.exe",                             // Service executable
					"//IS/"+serviceName,                                // Parameter: Install
					"--Startup", "auto",                               // Parameter: Automatic startup
					"--StartMode", "jvm",                              // Parameter: Start class, java or exe
					"--DisplayName", "\""+name+"\"",                    // Parameter: Display Name
					"--Description", "\""+description+"\"",             // Parameter: Description
					"--StartClass", startClass,                        // Parameter: Klasse mit Start-Methode
					"--StartMethod", "start",                          // Parameter: Start method
					"--StopMode", "jvm",                               // Parameter: Stop class, java or exe
					"--StopClass", startClass,                         // Parameter: Klasse mit Stop-Methode
					"--StopMethod", "stop",                            // Parameter: Stop-Methode
					"--Jvm", "\""+exeFolder+"\\jre\\bin\\server\\jvm.dll\"", // Parameter: Jvm aus JRE
					"--LogPath", "\""+exeFolder+"\\log\"",                 // Parameter: log path
					"--LogPrefix", serviceName,                        // Parameter: log prefix	
					"--Classpath", "\""+exeFolder+"\\"+jarFileName+"\"",      // Parameter: Classpath Jar
					"--JvmMx", maxHeapSize 					   // max Heapsize
				);
			} else {
				pb = new ProcessBuilder(exeFolder+                         // Directory, wo service.exe liegt.
					"/"+serviceName+"32.exe",                             // Ausführbare Service 
					"//IS/"+serviceName,                                // Installieren
					"--Startup", "auto",                               // Automatischer Start
					"--StartMode", "jvm",                              // Methode aus Jars direkt ausführen!
					"--DisplayName", "\""+name+"\"",                    // Name des Service
					"--StartClass", startClass,                        // Klasse mit Start-Methode
					"--StartMethod", "start",                          // Start-Methode
					"--StopMode", "jvm",                               // Methode aus Jars direkt ausführen!
					"--StopClass", startClass,                         // Klasse mit Stop-Methode
					"--StopMethod", "stop",                            // Stop-Methode
					"--Jvm", "\""+exeFolder+"\\jre\\bin\\client\\jvm.dll\"", // Jvm aus JRE
					"--LogPath", "\""+exeFolder+"\\log\"",                 // Wo soll das Log abgelegt werden
					"--LogPrefix", serviceName,                        // Prefix für Logfile	
					"--Classpath", "\""+exeFolder+"\\"+jarFileName+"\"",
					"--JvmMx", maxHeapSize
				);
			}
			
			Process installProcess = pb.start();
			installProcess.waitFor();

						
		}
		// This pause runs on every platform, after the Unix or Windows step.
		Thread.sleep(1000);
	}
	
	public static void updateServiceHeap(String exeFolder, String serviceMainClass, long maxHeapSize ) throws Exception {
		ProcessBuilder pb    = null;
		
		if (isUnix()) {
			// Unix writes the raw value into exeFolder/config/heapsize by redirecting echo's
			// output, which replaces the file's content.
			String value     = Long.toString(maxHeapSize);
			
			pb     		     = new ProcessBuilder("echo", value);
			pb.redirectOutput(new File(exeFolder+"/config/heapsize"));
			pb.start().waitFor();
	
		} else if (isWindows()) {
			// Multiplying before dividing keeps integer precision, so 1000 becomes 800; 1001 also
			// gives 80080 / 100 = 800.
			String value  = Long.toString(maxHeapSize * 80 / 100); // 80% of the given size
			if(is64Bit()) {
				// Updates the installed service's maximum heap and passes -XX:NewRatio=4 as a JVM
				// option.
				pb = new ProcessBuilder(exeFolder+"\\"+serviceMainClass+"64.exe", "//US/"+serviceMainClass, "--JvmMx", value, "--JvmOptions", "-XX:NewRatio=4" );
			} else {
				pb = new ProcessBuilder(exeFolder+"/"+serviceMainClass+"32.exe", "//US/"+serviceMainClass, "--JvmMx", value, "--JvmOptions", "-XX:NewRatio=4" );
			}
			pb.start().waitFor();
		}
		Thread.sleep(1000);
	}
	
	
	public static void setHeapSize(String exeFolder, String name, String description, String startClass, String serviceName, String jarFileName, long maxHeapSize ) throws Exception {
		
		// Passes serviceName as serviceMainClass, so both the executable name and the service name
		// are built from it.
		updateServiceHeap(exeFolder, serviceName, maxHeapSize);
		
	}
	
	public static void updateMinServiceHeap(String exeFolder, String serviceMainClass, String minHeapSize ) throws Exception {
			
		ProcessBuilder pb    = null;
		
		// Only Windows gets a minimum heap setting; other hosts just wait the one second.
		if (isWindows()) {
			if(is64Bit()) {
				pb = new ProcessBuilder(exeFolder+"\\"+serviceMainClass+"64.exe", "//US/"+serviceMainClass, "--JvmMs", minHeapSize);
			} else {
				pb = new ProcessBuilder(exeFolder+"/"+serviceMainClass+"32.exe", "//US/"+serviceMainClass, "--JvmMs", minHeapSize);
			}
			pb.start().waitFor();
		}
		Thread.sleep(1000);
	}
	
	
	public static void setMinHeapSize(String exeFolder, String name, String description, String startClass, String serviceName, String jarFileName, String minHeapSize ) throws Exception {
		
		// Like setHeapSize, this forwards serviceName as the main class name and passes the
		// minimum heap text through unchanged.
		updateMinServiceHeap(exeFolder, serviceName, minHeapSize);
		
	}

}
