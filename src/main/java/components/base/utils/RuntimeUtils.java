/*
 * Collects facts about the running JVM, the host OS and the loaded packages into one XML-annotated
 * object. It also offers helpers that set the system clock, flush disks, extend the system class
 * path and log CPU, memory and disk statistics. getInstance builds one shared instance, and
 * getNewInstance builds a fresh one each time; both run init, which copies system properties, two
 * environment variables and the option flags into public fields. The add* methods append
 * PackageInfo records to the packages list, numbered in the order they are added. The is* OS
 * checks each read osName, so they need an instance built through init; the log* methods query
 * MXBeans and Runtime on every call and keep no state of their own.
 */
package components.base.utils;

import com.sun.management.HotSpotDiagnosticMXBean;
import com.sun.management.OperatingSystemMXBean;

import components.base.mapper.DateTimeAdapter;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class RuntimeUtils {
	
	/**
	 * Shared instance, created lazily by getInstance; instances from getNewInstance are never
	 * stored here.
	 */
	private static RuntimeUtils instance = null;
	
	/* System properties */
	public String osArch;
	public String osName;
	public String osVersion;
	public String userDir;
	public String userHome;
	public String userName;
	/**
	 * Filled from environment variables rather than system properties, so this field and
	 * appDataDir are null wherever the variable is unset; toString then leaves them out.
	 */
	public String userDataDir;
	public String appDataDir;
	public String javaVersion;
	public String javaSpecVersion;
	public String javaMajorVersion;
	public String javaVendor;
	public String javaHome;
	public String javaClassPath;
	public String dbDriverVersion;
	
	/**
	 * Filled only by the add* methods, never by init; entries are not checked for duplicates, so
	 * calling addCustomPackages twice lists each package twice.
	 */
	public List<PackageInfo> packages = new ArrayList<PackageInfo>(); 

	// Autres Options
	public boolean useDevGUI = false;
	/**
	 * Each of these flags, like useDevGUI above, stays false unless init finds its system property
	 * equal to exactly "true"; case matters, so "TRUE" or "yes" leaves it false.
	 */
	public boolean skipMailout = false;
	public boolean skipTrack = false;
	public boolean skipAMQ = false;
	public boolean skipSync = false;
	public boolean syncMailout = false;
	public boolean logRestRequests = false;
	public boolean logRestParams = false;
	public boolean blankTonerSerialOID = false;
	public boolean ignoreAlertLevels = false;
	public boolean skipAlerts = false;
	
	public boolean enableSNMPDataInjecting = false;
	public boolean noSupplySerialCheck = false;
	/**
	 * Stays "" unless init finds a non-empty property value, so callers can test for empty instead
	 * of null.
	 */
	public String snmpImplementation = "";
	
	
	/**
	 * One row of the package list: a 1-based position plus the manifest specification and
	 * implementation attributes copied from a java.lang.Package, or set by hand for the runtime
	 * and DB driver rows.
	 */
	public class PackageInfo{
		
		/**
		 * Equals the list size plus one at the moment of adding, e.g. the third record added gets
		 * 3; it is not updated if the list is later changed.
		 */
		public int packageId;
		
		public String packageName;
		public String specificationTitle;
		public String specificationVersion;
		public String specificationVendor;
		public String implementationTitle;
		public String implementationVersion;
		public String implementationVendor;
		public String implementationDate;

		/**
		 * Builds "implementationVersion #specificationVendor (specificationVersion)", e.g. "2.3",
		 * "V" and "1.0" give "2.3 #V (1.0)"; with no specification vendor only the bare
		 * implementation version is returned, which may itself be null.
		 */
		public String getImplementationFullVersion(){
			if(StringUtils.isNullOrEmpty(specificationVendor))
				return this.implementationVersion;
			return this.implementationVersion + " #" + this.specificationVendor + " (" + this.specificationVersion + ")";
		}
		
		/**
		 * The empty body discards any value given, so implementationFullVersion is always derived
		 * by the getter from the other fields.
		 */
		public void setImplementationFullVersion(String implementationFullVersion){	}
		
		/**
		 * Null fields are dropped along with their label; packageId and implementationDate are
		 * never printed, and implementationVendor, being last, carries no trailing comma.
		 */
		@Override
		public String toString(){
			return "PackageInfo [" +
					((null != packageName) ? ("packageName=" + packageName + ", ") : "") + 
					((null != specificationTitle) ? ("specificationTitle=" + specificationTitle + ", ") : "") +
					((null != specificationVersion) ? ("specificationVersion=" + specificationVersion + ", ") : "") + 
					((null != specificationVendor) ? ("specificationVendor=" + specificationVendor + ", ") : "") + 
					((null != implementationTitle) ? ("implementationTitle=" + implementationTitle + ", ") : "") + 
					((null != implementationVersion) ? ("implementationVersion=" + implementationVersion + ", ") : "") + 
					((null != implementationVendor) ? ("implementationVendor=" + implementationVendor) : "") + 
				"]";
		}
		
	}
	
	/**
	 * Private so that instances come only from getInstance or getNewInstance, both of which call
	 * init before handing the object out.
	 */
	private RuntimeUtils(){}
	
	/**
	 * Must run before isWindows, getOS, addJavaPackage and similar methods, since they dereference
	 * osName, osArch and javaVendor set here.
	 */
	private void init(){ 
		
		osArch = System.getProperty("os.arch");
		osName = System.getProperty("os.name");		
		osVersion = System.getProperty("os.version");
		userDir = System.getProperty("user.dir");
		userHome = System.getProperty("user.home");
		userName = System.getProperty("user.name");
		userDataDir = System.getenv("APPDATA");
		appDataDir = System.getenv("ALLUSERSPROFILE");
		javaVersion = System.getProperty("java.version");		
		javaVendor = System.getProperty("java.vendor");
		javaHome = System.getProperty("java.home");
		javaClassPath = System.getProperty("java.class.path");
		javaMajorVersion = System.getProperty("java.class.version");
		javaSpecVersion = System.getProperty("java.specification.version");
				
		/* Get Options */
		if(System.getProperty("simpleclicks.useDevGUI", "false").equals("true"))
			useDevGUI = true;
		
		if(System.getProperty("simpleclicks.skipTrack", "false").equals("true"))
			skipTrack = true;
		
		if(System.getProperty("simpleclicks.skipMailout", "false").equals("true"))
			skipMailout = true;
		
		if(System.getProperty("simpleclicks.skipSync", "false").equals("true"))
			skipSync = true;
		
		if(System.getProperty("simpleclicks.syncMailout", "false").equals("true"))
			syncMailout = true;
		
		if(System.getProperty("simpleclicks.logRestRequests", "false").equals("true"))
			logRestRequests = true;
		
		if(System.getProperty("simpleclicks.logRestParams", "false").equals("true"))
			logRestParams = true;
		
		if(System.getProperty("simpleclicks.skipAMQ", "false").equals("true"))
			skipAMQ = true;
		
		if(System.getProperty("simpleclicks.blankTonerSerialOID", "false").equals("true"))
			blankTonerSerialOID = true;
		
		if(System.getProperty("simpleclicks.ignoreAlertLevels", "false").equals("true"))
			ignoreAlertLevels = true;
		
		if(System.getProperty("simpleclicks.skipAlerts", "false").equals("true"))
			skipAlerts = true;
		
		if(System.getProperty("simpleclicks.enableSNMPDataInjecting", "false").equals("true"))
			enableSNMPDataInjecting = true;
		
		if(System.getProperty("simpleclicks.noSupplySerialCheck", "false").equals("true"))
			noSupplySerialCheck = true;
		
		// Reads the same property twice: once to test it is non-empty and once to store it.
		if(!StringUtils.isNullOrEmpty(System.getProperty("simpleclicks.snmpImplementation", "")))
			snmpImplementation = System.getProperty("simpleclicks.snmpImplementation", "");
		
	}
	
	/**
	 * Package.getPackages returns the packages visible to the caller's class loader; names
	 * starting with "sun" or "java" are skipped, which also drops "javax" packages.
	 */
	public void addCustomPackages(){ 
		for(Package p : Package.getPackages()){
			String packageName = p.getName();
			if(!packageName.startsWith("sun") && !packageName.startsWith("java"))
		        addPackage(p);
		}
	}
	
	/**
	 * For a name such as "a.b" this first loads the class "a.b.Version" and records its package;
	 * if that class is missing it falls back to Package.getPackage("a.b"), and adds nothing when
	 * that returns null because no class of the package has been loaded.
	 */
	public void addPackage(String className){
		try{ 
			addPackage(Class.forName(className+".Version").getPackage());
		} catch(ClassNotFoundException e){
			Package p = Package.getPackage(className);
			if(p != null)
				addPackage(p);
		}
	}
	
	/**
	 * Linear scan returning the first record with an equal name, or null when none matches.
	 */
	public PackageInfo getPackage(String packageName){
		for(PackageInfo packageInfo : packages){
			if(packageInfo.packageName.equals(packageName))
				return packageInfo;
		}
		return null;
	}
	
	/**
	 * Copies the six manifest attributes as the Package reports them; any attribute missing from
	 * the manifest stays null.
	 */
	private void addPackage(Package p){
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageId = packages.size() + 1;
        packageInfo.packageName = p.getName();
        packageInfo.implementationTitle = p.getImplementationTitle();
        packageInfo.implementationVendor = p.getImplementationVendor();
        packageInfo.implementationVersion = p.getImplementationVersion();
        packageInfo.specificationTitle = p.getSpecificationTitle();
        packageInfo.specificationVendor = p.getSpecificationVendor();
        packageInfo.specificationVersion = p.getSpecificationVersion();
        packages.add(packageInfo);
	}
	
	/**
	 * Adds a hand-made row whose version joins the vendor, with " Corporation" removed, and the
	 * Java version with "/"; init must have run so javaVendor is not null.
	 */
	public void addJavaPackage(){
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageId = packages.size() + 1;
		packageInfo.packageName = "Java Runtime";
		packageInfo.implementationTitle = "Java Runtime";
		packageInfo.implementationVersion = javaVendor.replace(" Corporation", "") + "/" + javaVersion;
        packages.add(packageInfo);
	}
	
	/**
	 * The dbDriverVersion parameter shadows the field of the same name, so the field itself is
	 * left unchanged here.
	 */
	public void addDBDriverPackage(String iTitle, String dbDriverVersion){
		PackageInfo packageInfo = new PackageInfo();
		packageInfo.packageId = packages.size() + 1;
		packageInfo.packageName = "DB Driver";
		packageInfo.implementationTitle = iTitle;
		packageInfo.implementationVersion = dbDriverVersion;
        packages.add(packageInfo);
	}
	
	/**
	 * The first call builds and initialises the instance; later calls return that same object, so
	 * property changes made afterwards are not seen through it.
	 */
	public static RuntimeUtils getInstance(){		
		if(instance == null){
			instance = new RuntimeUtils();
			instance.init();
		}
		return instance;		
	}
	
	/**
	 * Re-reads all properties and starts with an empty packages list, independent of the shared
	 * instance.
	 */
	public static RuntimeUtils getNewInstance(){		
		RuntimeUtils ri = new RuntimeUtils();
		ri.init();
		return ri;
	}

	
	/**
	 * The packages part calls PackageInfo.toString for each entry; javaSpecVersion, javaClassPath
	 * and the option flags other than useDevGUI are not printed.
	 */
	@Override
	public String toString(){
		return "RuntimeUtils [" + 
				((null != osArch) ? ("osArch=" + osArch + ", ") : "") + 
				((null != osName) ? ("osName=" + osName + ", ") : "") +
				((null != osVersion) ? ("osVersion=" + osVersion + ", ") : "") +	
				((null != userDir) ? ("userDir=" + userDir + ", ") : "") +
				((null != userHome) ? ("userHome=" + userHome + ", ") : "") +	
				((null != userName) ? ("userName=" + userName + ", ") : "") + 
				((null != appDataDir) ? ("appDataDir=" + appDataDir + ", ") : "") + 
				((null != userDataDir) ? ("userDataDir=" + userDataDir + ", ") : "") +	
				((null != javaVersion) ? ("javaVersion=" + javaVersion + ", ") : "") + 
				((null != javaVendor) ? ("javaVendor=" + javaVendor + ", ") : "") +	
				((null != javaHome) ? ("javaHome=" + javaHome + ", ") : "") + 
				((null != packages) ? ("packages=" + packages + ", ") : "") +
				( "useDevGUI=" + useDevGUI ) +	
			"]";
	}
	
	public boolean isWindows(){ return (osName.toLowerCase().indexOf("win") >= 0);}
	public boolean isMac() {return (osName.toLowerCase().indexOf("mac") >= 0);}	
	/**
	 * "Linux" matches through "nux" and "AIX" through "aix"; matching is case-insensitive because
	 * osName is lowered first.
	 */
	public boolean isUnix() {return (osName.toLowerCase().indexOf("nix") >= 0 || osName.toLowerCase().indexOf("nux") >= 0 || osName.toLowerCase().indexOf("aix") >= 0 );} // linux or unix	
	public boolean isSolaris() {return (osName.toLowerCase().indexOf("sunos") >= 0);} // Solaris	
	/**
	 * True only when isUnix holds and the architecture name contains "arm"; flushDisk uses this as
	 * its sole trigger.
	 */
	public boolean isRaspberry() {return ( isUnix() && ( osArch.toLowerCase().indexOf("arm") >= 0 ) );}
	
	/**
	 * The first matching check wins, in the order Windows, Mac, Unix, Solaris; e.g. "Linux" gives
	 * "uni" and a name matching none, such as "FreeBSD", gives "err".
	 */
	public String getOS(){
		if (isWindows()) return "win";
		else if (isMac()) return "osx";
		else if (isUnix()) return "uni";
		else if (isSolaris()) return "sol";
		else return "err";
	}
	
	/**
	 * Synchronized so two threads cannot add the same path at once; a URL already on the system
	 * loader returns early, otherwise the protected addURL is invoked by reflection after
	 * setAccessible.
	 */
	public static synchronized void loadLibrary(File file) throws Exception {
		try{
			URLClassLoader sysloader = (URLClassLoader)ClassLoader.getSystemClassLoader();
			URL url = file.toURI().toURL();
			for(URL u : Arrays.asList(sysloader.getURLs())){
				if(u.equals(url)) return;
			}
			
			Method method = URLClassLoader.class.getDeclaredMethod("addURL", new Class[]{URL.class});
			method.setAccessible(true);
			method.invoke(sysloader, new Object[]{ url });
					
		}catch(NoSuchMethodException | IllegalAccessException | MalformedURLException | InvocationTargetException t) {
            // The four reflective and URL exceptions are wrapped into a plain Exception with the
            // original as its cause.
            throw new Exception(t);
        }       
    }
	
	/**
	 * The object is reachable only through the weak reference, so once ref.get() returns null at
	 * least one collection has run; the loop repeats gc and finalization until then.
	 */
	public static void gc(){
		Object obj = new Object();
		WeakReference ref = new WeakReference(obj);
		obj = null;
		while(ref.get() != null) {
		    System.gc();
		    System.runFinalization();
		}
	}
	
	/**
	 * Unix is tested before Windows; on any other OS, such as Mac or Solaris, the call does
	 * nothing.
	 */
	public void setMaschineDate(Date currentDate) throws Exception{
		if(isUnix())
			setUnixDate(currentDate);
		else if(isWindows())
			setWindowsDate(currentDate);
	}
	
	/**
	 * The text comes from DateTimeAdapter.marshal and is passed as one argument to "date --set";
	 * the call blocks until the command exits.
	 */
	public void setUnixDate(Date currentDate) throws Exception{			
		String dateTime =  new DateTimeAdapter().marshal(currentDate);
		Process p = Runtime.getRuntime().exec(new String[] {"date", "--set", dateTime});
        p.waitFor();
	}
	
	/**
	 * Windows needs two separate cmd calls, date then time, each waited on in turn, with the Date
	 * formatted as yyyy-MM-dd and as 24-hour HH:mm:ss.
	 */
	public void setWindowsDate(Date currentDate) throws Exception{   
		Process p;                 
        p = Runtime.getRuntime().exec(new String[] {"cmd", "/C", "date", new SimpleDateFormat("yyyy-MM-dd").format(currentDate)});   
        p.waitFor();
        p = Runtime.getRuntime().exec(new String[] {"cmd", "/C", "time", new SimpleDateFormat("HH:mm:ss").format(currentDate)});   
        p.waitFor();   
	}
	
	/**
	 * Runs "sync" and waits for it only when isRaspberry holds; on other systems process stays
	 * null and nothing is started.
	 */
	public void flushDisk() throws Exception{
		Process process = null;
		
		if(isRaspberry()) {
			process = new ProcessBuilder("sync").start();
		}
		
		if (process != null)
			process.waitFor();
	}
	
	public HotSpotDiagnosticMXBean getVMBean(){
		return ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
	}
	
	/**
	 * The bean reports bytes and this returns KB, e.g. 8589934592 bytes gives 8388608; the log
	 * methods divide once more for MB.
	 */
	public long getPhysicalMemory(){
		 OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		 return os.getTotalPhysicalMemorySize() / 1024;
	 }
	
	 public long getComittedMemory(){
		OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return os.getCommittedVirtualMemorySize() / 1024;
	}
	
	public long getFreePhysicalMemory(){
		OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return os.getFreePhysicalMemorySize() / 1024;
	}
	
	/**
	 * Like the other getJVM* methods, this returns KB by integer division, so any remainder under
	 * 1024 bytes is dropped.
	 */
	public long getJVMMaxMemory(){ // Le maximum de mémoire que tente d’utiliser la Machine Virtuelle Java.
		return Runtime.getRuntime().maxMemory() / 1024;
	}
	
	public long getJVMTotalMemory(){ // La taille de mémoire allouée aujourd’hui dans la Machine Virtuelle Java.
		return Runtime.getRuntime().totalMemory() / 1024;
	}
			
	public long getJVMAllocatedFreeMemory(){ // La quantité de mémoire disponible, parmi ce qui a déjà été allouée par la Machine Virtuelle Java.
		return Runtime.getRuntime().freeMemory() / 1024;
	}
	
	public long getJVMUsedMemory(){ // La quantité de mémoire actuellement utilisée par la Machine Virtuelle Java.
		return (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()) / 1024;
	}
	
	/**
	 * Memory still obtainable, computed as max minus used, e.g. max 1048576 KB, total 524288 KB
	 * and free 131072 KB give 1048576 - 393216 = 655360 KB.
	 */
	public long getJVMTotalFreeMemory(){ // Jvm toatal free memory (Le maximum de mémoire pouvant être utilisé)
		return (Runtime.getRuntime().maxMemory() - (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory())) / 1024;
	}
	
	public double getProcessCpuLoad(){
		 OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		 return os.getProcessCpuLoad();
	}
	
	public double getSystemCpuLoad(){
		 OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		 return os.getSystemCpuLoad();
	}
	
	/**
	 * The bean reports nanoseconds; dividing by 60 billion gives whole minutes, truncated, e.g.
	 * 150 seconds of CPU time shows as 2.
	 */
	public long getProcessCpuTime(){ // In which processor cycles are allocated to this java process, displayed in minutes
		OperatingSystemMXBean os = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();
		return os.getProcessCpuTime() / (1000000000L * 60);		
	}

	public void logCPUUsageStats(Logger logger){		
		logger.info("CPU Usage, " + "Total CPUs:" + Runtime.getRuntime().availableProcessors() + "," + 
								"  System load: " + getSystemCpuLoad() + "," +
								" Process load: " + getProcessCpuLoad() + "," +
								" Process CPU Time: " + getProcessCpuTime());
	}
	
	/**
	 * The getters return KB, so one more division by 1024 gives MB, truncated, e.g. 1536 KB logs
	 * as 1.
	 */
	public void logJVMMemoryStats(Logger logger){		
		logger.info("JVM Memory (MB), " + "Total:" + getJVMTotalMemory() / 1024 + "," +
										"  Max: " + getJVMMaxMemory() / 1024  + "," +
		  								" Available: " + getJVMTotalFreeMemory() / 1024 + "," + 
		  								" Allocated (used): " + getJVMUsedMemory() / 1024 + "," +
		  								" Allocated (free): " + getJVMAllocatedFreeMemory() / 1024);
	}
	
	public void logPhysicalMemoryStats(Logger logger){		
		logger.info("Physical Memory (MB), " + "Total: " + getPhysicalMemory() / 1024 + "," +
		  							  		  " Free: " + getFreePhysicalMemory() / 1024 + "," +
		  							  		  " Committed: " + getComittedMemory() / 1024);
	}
	
	/**
	 * MemoryUsage reports bytes, hence the double division; a max of -1, meaning undefined,
	 * truncates to 0 in long division.
	 */
	public void logHeapMemoryUsageStats(Logger logger){
		MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = mxBean.getHeapMemoryUsage();
		logger.info("Heap Memory (MB), " + " Initial: " + heap.getInit() / 1024 / 1024 + "," + 
										   " Max: " + heap.getMax() / 1024 / 1024  + "," +
										   " Used : " + heap.getUsed() / 1024 / 1024 + "," +
										   " Committed: " + heap.getCommitted() / 1024 / 1024);
	}
		
	/**
	 * Logged in KB, one division, unlike the heap line, which is in MB.
	 */
	public void logNonHeapMemoryUsageStats(Logger logger){
		MemoryMXBean mxBean = ManagementFactory.getMemoryMXBean();
		MemoryUsage heap = mxBean.getNonHeapMemoryUsage();
		logger.info("Non Heap Memory (KB), " + " Initial: " + heap.getInit() / 1024 + "," + 
										   " Max: " + heap.getMax() / 1024 + "," +
										   " Used: " + heap.getUsed() / 1024 + "," +
										   " Committed: " + heap.getCommitted() / 1024);
	}
	
	public void logPeakMemoryUsageStats(Logger logger){
		for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			String memoryPoolName = memoryPoolMXBean.getName() + ": ";
			MemoryUsage peakUsage = memoryPoolMXBean.getPeakUsage();
			logger.info(memoryPoolName + "Peak Memory (MB), " + " Initial: " + peakUsage.getInit() / 1024 / 1024 + "," + 
													     	 " Max: " + peakUsage.getMax() / 1024 / 1024  + "," +
					 								 	 	 " Used: " + peakUsage.getUsed() / 1024 / 1024 + "," +
					 								 	 	 " Committed: " + peakUsage.getCommitted() / 1024 / 1024);
		}
	}
	
	/**
	 * Only pools that support a collection usage threshold are logged; the others are skipped
	 * without a line.
	 */
	public void logCollectionMemoryUsageStats(Logger logger){
		for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			if (memoryPoolMXBean.isCollectionUsageThresholdSupported()) {
				String memoryPoolName = memoryPoolMXBean.getName() + ": ";
				MemoryUsage collectionUsage = memoryPoolMXBean.getCollectionUsage();
				logger.info(memoryPoolName + "Collection Memory (MB), " + " Initial: " + collectionUsage.getInit() / 1024 / 1024 + "," + 
															     	 " Max: " + collectionUsage.getMax() / 1024 / 1024  + "," +
									 								 " Used: " + collectionUsage.getUsed() / 1024 / 1024 + "," +
									 								 " Committed: " + collectionUsage.getCommitted() / 1024 / 1024);
			}
		}
	}
	
	public void logUsedMemoryUsageStats(Logger logger){
		for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			String memoryPoolName = memoryPoolMXBean.getName() + ": ";
			MemoryUsage usage = memoryPoolMXBean.getUsage();
			logger.info(memoryPoolName + "Used Memory (MB), " + " Initial: " + usage.getInit() / 1024 / 1024 + "," + 
														   " Max: " + usage.getMax() / 1024 / 1024  + "," +
							 								" Used: " + usage.getUsed() / 1024 / 1024 + "," +
							 								" Committed: " + usage.getCommitted() / 1024 / 1024);
		}
	}
	
	/**
	 * Combines the current, peak and collection usage for each pool in one pass, and checks each
	 * MemoryUsage for null before formatting it.
	 */
	public void logPoolMemoryUsageStats(Logger logger){
		for (MemoryPoolMXBean memoryPoolMXBean : ManagementFactory.getMemoryPoolMXBeans()) {
			MemoryUsage usage = memoryPoolMXBean.getUsage();
			if(usage != null)
				logger.info(memoryPoolMXBean.getName() + ": Used Memory (MB), " + " Initial: " + usage.getInit() / 1024 / 1024 + "," + 
																			   " Max: " + usage.getMax() / 1024 / 1024  + "," +
												 								" Used: " + usage.getUsed() / 1024 / 1024 + "," +
												 								" Committed: " + usage.getCommitted() / 1024 / 1024);			
			MemoryUsage peak = memoryPoolMXBean.getPeakUsage();
			if(peak != null)
				logger.info(memoryPoolMXBean.getName() + ": Peak Memory (MB), " + " Initial: " + peak.getInit() / 1024 / 1024 + "," + 
																				" Max: " + peak.getMax() / 1024 / 1024  + "," +
												 								" Used: " + peak.getUsed() / 1024 / 1024 + "," +
												 								" Committed: " + peak.getCommitted() / 1024 / 1024);		
			if (memoryPoolMXBean.isCollectionUsageThresholdSupported()){
				MemoryUsage collectionUsage = memoryPoolMXBean.getCollectionUsage();
				if(collectionUsage != null)
					logger.info(memoryPoolMXBean.getName() + ": Collection Memory (MB), " + " Initial: " + collectionUsage.getInit() / 1024 / 1024 + "," + 
																							" Max: " + collectionUsage.getMax() / 1024 / 1024  + "," +
									 								 						" Used: " + collectionUsage.getUsed() / 1024 / 1024 + "," +
									 								 						" Committed: " + collectionUsage.getCommitted() / 1024 / 1024);		
			}
		}
	}
	
	/**
	 * Returns {total, usable, free} in MB for the file system holding the working directory, e.g.
	 * 536870912000 bytes gives 512000; if any call throws, the remaining slots stay 0.
	 */
	public int[] getDiskSpaceStats(){
		int[] diskSpaceStats = new int[3];
		
		try{
			File rootDisk = new File("./");
			diskSpaceStats[0] = (int) (rootDisk.getTotalSpace() / 1024 / 1024); // Returns the size of the file system named by this abstract pathname
			diskSpaceStats[1] = (int) (rootDisk.getUsableSpace() / 1024 / 1024); // Returns the number of bytes available to this virtual machine on the file system named by this abstract pathname
			diskSpaceStats[2] = (int) (rootDisk.getFreeSpace() / 1024 / 1024); // Returns the number of unallocated bytes in the file system named by this abstract pathname
			rootDisk = null;
		} catch(Exception ignored){}
		
		return diskSpaceStats;
	}
	
	/**
	 * Logs the same three values as getDiskSpaceStats, as longs and without catching exceptions,
	 * so a failure reaches the caller.
	 */
	public void logDiskSpaceStats(Logger logger){
		File rootDisk = new File("./");
		logger.info("Disk space (MB), " + " Total: " + rootDisk.getTotalSpace() / 1024 / 1024 + "," + 
						 		 	 	  " Usable: " + rootDisk.getUsableSpace() / 1024 / 1024  + "," +
				 								 	" Free: " + rootDisk.getFreeSpace() / 1024 / 1024);		
		
		rootDisk = null;
	}	
	
	/**
	 * Synchronized so two calls do not interleave their lines; an exception in any step ends the
	 * block silently, skipping the later sections and the closing rule.
	 */
	public synchronized void logMemoryStats(Logger logger){
		try{
			logger.info("-------------------------------------------------------------------------------------------------------------------------");		
			logPhysicalMemoryStats(logger);
			logJVMMemoryStats(logger);		
			logHeapMemoryUsageStats(logger);
			logNonHeapMemoryUsageStats(logger);
			logPoolMemoryUsageStats(logger);
			logDiskSpaceStats(logger);
			logger.info("-------------------------------------------------------------------------------------------------------------------------");
		} catch(Exception ignored){}
	}
	
	/**
	 * Returns 1, 0 or -1 for current newer, equal or older; a newer update version, compared as
	 * floats, returns 1 at once, e.g. "2.1" against "2.0", otherwise the full versions decide.
	 */
	public int compareJREVersion(String minJREVersion, String minJREUpdateVersion, String currentJREVersion, String currentJREUpdateVersion){
		if(!StringUtils.isNullOrEmpty(minJREUpdateVersion) && !StringUtils.isNullOrEmpty(currentJREUpdateVersion)  &&  // rule 2 : => 1.7;2.0(min) <> 1.7.0_01; 2.0(actual), no comparison
		   	Float.parseFloat(currentJREUpdateVersion) > Float.parseFloat(minJREUpdateVersion))
			return 1;
		
		String[] minVerSplit = getJREVersionSplit(minJREVersion); // rule 3: => 1.7.0_02(min) <> 1.8.0_03(actual), 1.8.0_03 > 1.7.0_02 , min:1.7.0.02, 1.8:0.3
		String[] actualVerSplit = getJREVersionSplit(currentJREVersion);		
		
		// Parts are compared left to right, e.g. min "1.7.0_02" and current "1.8.0_03": part 0
		// gives 1 and 1, part 1 gives 8 and 7, so 1 is returned.
		if(Integer.parseInt(actualVerSplit[0]) < Integer.parseInt(minVerSplit[0])) return -1;
		if(Integer.parseInt(actualVerSplit[0]) > Integer.parseInt(minVerSplit[0])) return 1;
				
		if(Integer.parseInt(actualVerSplit[1]) < Integer.parseInt(minVerSplit[1])) return -1;
		if(Integer.parseInt(actualVerSplit[1]) > Integer.parseInt(minVerSplit[1])) return 1;
				
		if(Integer.parseInt(actualVerSplit[2]) < Integer.parseInt(minVerSplit[2])) return -1;
		if(Integer.parseInt(actualVerSplit[2]) > Integer.parseInt(minVerSplit[2])) return 1;
		
		// Index 3 holds the update number, parsed as an integer, so "03" and "3" compare equal.
		if(Integer.parseInt(actualVerSplit[3]) < Integer.parseInt(minVerSplit[3])) return -1;
		if(Integer.parseInt(actualVerSplit[3]) > Integer.parseInt(minVerSplit[3])) return 1;
		
		return 0;
	}
	
	/**
	 * Splits at "_" first, then the left side at dots, so "1.8.0_03" becomes "1", "8", "0"
	 * followed by "03"; both indexes 0 and 1 of the "_" split are read.
	 */
	private String[] getJREVersionSplit(String fullVersion){ 
		String[] tmp = fullVersion.split("_");
		return StringUtils.concat(tmp[0].split("\\."), new String[]{ tmp[1] });
	}
	
	
}
