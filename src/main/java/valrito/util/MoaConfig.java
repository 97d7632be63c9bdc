/*
 * Loads the "valrito" XML configuration through jconfig and keeps it, with everything derived from
 * it, in static fields that all instances share. The first constructor runs init, which loads the
 * file and optionally builds a Stammzahlenregister client. It then registers two XML schemas,
 * fills the ordered preferred-server list and builds the Hibernate configuration. Next it hands
 * this object to HibernateUtil and seeds the status and delivery-quality tables. The public
 * getters then read straight from the loaded configuration or from that stored state, and reload
 * reruns the whole sequence.
 */
package valrito.util;

import at.gv.egovernment.moa.util.DOMUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;
import java.util.logging.XMLFormatter;

import valrito.Constants;
import valrito.api.MoaException;
import valrito.modell.DeliveryQuality;
import valrito.modell.Identification;
import valrito.modell.Internetaddress;
import valrito.modell.Payload;
import valrito.modell.Postaladdress;
import valrito.modell.QueueInfo;
import valrito.modell.Rcpt;
import valrito.modell.Request;
import valrito.modell.Status;
import valrito.modell.Telephone;
import valrito.modell.XmlDocument;
import valrito.modell.Zuseserver;
import valrito.szr.SZRClient;
import valrito.szr.SZRClientException;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.jconfig.Category;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;
import org.jconfig.ConfigurationManagerException;
import org.jconfig.handler.XMLFileHandler;
import org.jconfig.parser.NestedConfigParser;

public class MoaConfig {

	/**
	 * Stays null until a successful init; the constructor uses null here as the sign that nothing
	 * has been loaded yet.
	 */
	private static Configuration conf 			= null;
	private static final String CONFIG_SYSTEM_PROP 		= "valrito.configuration";
	/**
	 * Set only when the "active" flag in the "moaszr" category is true; otherwise getSZRClient
	 * returns null.
	 */
	private static SZRClient szrClient 			= null;
	private static final float PVP_STANDARD_VERSION		= 1.8f;
	private static Logger logger				=  Logger.getLogger(MoaConfig.class);
	/**
	 * Server values in ascending numeric order of their key suffix; it is cleared and refilled on
	 * each init.
	 */
	private static List preferredServers			= new ArrayList();
	private static org.hibernate.cfg.Configuration hibernateConf 	= null;
	/**
	 * Set to true only when the Hibernate dialect is exactly the Firebird dialect class name; init
	 * never sets it back to false.
	 */
	private static boolean canOrderSort			= false;
	
	
	/**
	 * Later instances skip loading because conf is already set. A failed first load prints the
	 * stack trace and ends the JVM with status -1 rather than leaving an unconfigured object.
	 */
	public MoaConfig() {
		System.setProperty("jconfig.trimValue", "true");
		if (conf == null) {
			try {
				init();				
			} catch (MoaException e) {
				e.printStackTrace();
				System.exit(-1);
			}
		}

	}
	public boolean isDemoMode() {
		return conf.getBooleanProperty("demo.mode", false);
	}
	/**
	 * Every setup step after loading depends on conf, so a missing configuration aborts at once.
	 * Checked jconfig, URL and SZR client errors are wrapped in MoaException for the caller.
	 */
	private void init() throws MoaException {
		try {
			System.setProperty("jconfig.parser", NestedConfigParser.class.getName());
			String systemPropertyConfigFile = System.getProperty(CONFIG_SYSTEM_PROP);
			// A file named by the "valrito.configuration" system property takes precedence, and the
			// classpath is searched only when that property is absent.
			if (systemPropertyConfigFile != null) {
				logger.debug("Loading configuration via system property " + systemPropertyConfigFile);
				XMLFileHandler handler = new XMLFileHandler();
				handler.setFile(new File(systemPropertyConfigFile));
				conf = handler.load("valrito");
			} else {
				logger.debug("Searching for configuration in classpath.");
				conf = ConfigurationManager.getConfiguration("valrito");		
			}
			if (conf == null) {
				logger.debug("No configuration found.");
				throw new MoaException("No configuration found.");
			}
			if (isDemoMode()) {
				logger.debug("Starting MOA-ZS in demo mode.");
			}

			// With SZR active, the endpoint, PVP header file path and vkz must all be present and
			// the header file must exist, or init throws before any later step runs.
			if (useSZR()) {
				logger.debug("Activating bPK Transformation via Stammzahlenregister.");
				String szrURL = conf.getProperty("endpoint", null, "moaszr");
				if (szrURL == null) {
					throw new MoaException("Endpoint address of Stammzahlenregister not defined.");
				}
				
				// the pvp file contains the header for the exchange
				// of the Stammzahlenregister
				String pvpFilePath = conf.getProperty("pvpHeaderFile", null, "moaszr");
				if (pvpFilePath == null) {
					throw new MoaException("PVP Header file declaration is missing in config.");
				}
				File pvpFile = new File(pvpFilePath);
				if (!pvpFile.exists()) {
					throw new MoaException("PVP Header file does not exist.");
				}				
				
				String pvpVersionString = conf.getProperty("pvpVersion", null, "moaszr");
				float pvpVersion 	= PVP_STANDARD_VERSION;
				// A missing or unparseable pvpVersion silently keeps PVP_STANDARD_VERSION (1.8).
				if (pvpVersionString != null) {
					try {
						pvpVersion = Float.parseFloat(pvpVersionString);
					} catch (NumberFormatException e) {}
				}
				
				// Verfahrenkennzeichen of MOA-Z
				String vkz = conf.getProperty("vkz", null, "moaszr");
				if (vkz == null) {
					throw new MoaException("No Verfahrenskennzeichen for Stammzahlenregister query defined.");
				}
				
				// A malformed endpoint string makes the URL constructor throw
				// MalformedURLException, which init rethrows as MoaException.
				szrClient = new SZRClient(new URL(szrURL), pvpFilePath, pvpVersion);
			}

			// Hibernate setup comes before HibernateUtil.initHibernate, so hibernateConf and
			// canOrderSort are already set when this object is passed on. initializeTables runs
			// last because it needs a session from HibernateUtil.
			addSchemasToPool();
			initPreferredServers();
			initHibernate();
			HibernateUtil.initHibernate(this);
			initializeTables();
		} catch (ConfigurationManagerException e) {
			throw new MoaException(e);
		} catch (MalformedURLException e) {
			throw new MoaException(e);
		} catch (SZRClientException e) {
			throw new MoaException(e);
		}
	}
	/**
	 *  Reloads the configuration. Can be used when settings have changed.
	 */
	public void reload() throws MoaException {
		init();
	}

	/**
	 * Add schema for supplementa structures to pool
	 */
	private void addSchemasToPool() {
		logger.info("Adding MZS schema to pool.");
		try {
			// Failure to read either schema is only logged as a warning, so startup continues
			// without it.
			DOMUtils.addSchemaToPool(
					Constants.class.getResourceAsStream("/wsdl/schemas/mzs_mypersondata_en.xsd"),
					"http://reference.e-government.gv.at/namespace/persondata/20020228#"
					);
			DOMUtils.addSchemaToPool(
					Constants.class.getResourceAsStream("/wsdl/schemas/app2mzs.xsd"),
					"http://reference.e-government.gv.at/namespace/valrito10/app2mzs#"
					);
			
		} catch (IOException e) {
			logger.warn("Error while initializing schema pool.", e);
		}
	}
	
	/**
	 * Preferred servers can be determined in config
	 * This fills the data structure
	 */
	@SuppressWarnings("unchecked")
	private void initPreferredServers() {
		// Clearing first keeps a reload from appending the same servers a second time.
		preferredServers.clear();
		Category prefCat = conf.getCategory("zustellserver/preferred");
		if (prefCat == null) return;
		Properties servers = prefCat.getProperties();
		SortedMap smap = new TreeMap();
		for (Enumeration e = servers.keys(); e.hasMoreElements(); ) {
			String key = (String) e.nextElement();
			// Keys without a dot are ignored.
			if (key.indexOf(".") == -1) continue;
			int index = -1;
			try {
				// The text after the first dot must be an integer. "server.3" gives 3, but "a.b.3"
				// tries to parse "b.3", which fails, so that entry is printed and skipped.
				index = Integer.parseInt(key.substring(key.indexOf(".") + 1));
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
				continue;
			}
			// The TreeMap orders entries by Integer, so "server.10" comes after "server.2". Two
			// keys with the same number, such as "a.1" and "b.1", leave only the one stored last.
			smap.put(new Integer(index), servers.get(key));
		}
		// For example, "s.2"=b, "s.1"=a and "other"=c give the list [a, b].
		for (Iterator it = smap.keySet().iterator(); it.hasNext(); ) {
			preferredServers.add(smap.get(it.next()));
		}
	}
	/**
	 * Return list of preferred servers
	 */	
	public List getPreferredServers() {
		return preferredServers;
	}
	/**
	 * Init Hibernate
	 */
	@SuppressWarnings("unchecked")
	private void initHibernate() {
		logger.debug("Initializing Hibernate.");
		// The comparison must match exactly. Any other dialect leaves canOrderSort as it was.
		if (getProperty("hibernate.dialect", "Hibernate").equals(
				"org.hibernate.dialect.FirebirdDialect")) {
			canOrderSort = true;
		}
		logger.debug("Adding hibernate classes.");
		hibernateConf = new org.hibernate.cfg.Configuration();
		hibernateConf.addClass(QueueInfo.class);
		hibernateConf.addClass(Status.class);
		hibernateConf.addClass(Request.class);
		hibernateConf.addClass(Payload.class);
		hibernateConf.addClass(Rcpt.class);
		hibernateConf.addClass(Identification.class);
		hibernateConf.addClass(Internetaddress.class);
		hibernateConf.addClass(Postaladdress.class);
		hibernateConf.addClass(Telephone.class);
		hibernateConf.addClass(DeliveryQuality.class);
		hibernateConf.addClass(XmlDocument.class);
		hibernateConf.addClass(Zuseserver.class);
		// The mapped classes are registered first, then every property from the "Hibernate"
		// category is added.
		hibernateConf.addProperties(getHibernateProperties());		
	}	

	/**
	 * Returns hibernate configuration bean
	 */
	public org.hibernate.cfg.Configuration getHibernateConfiguration() {
		return hibernateConf;
	}
	
	/**
	 * Returns true if ORDER BY clauses can be used (for firebird)
	 */
	public boolean canOrderSort() {
		return canOrderSort;
	}	
	/**
	 * This MOA-ZS instances VKZ
	 */
	public String getVKZ() {
		return conf.getProperty("vkz", null, "moaszr");
	}	
	
	/**
	 * Initialize Status and DeliveryQuality tables
	 */	
	private void initializeTables() {
		logger.debug("Initializing standard tables.");		
		Session sess = HibernateUtil.getCurrentSession();
		// Both lookup tables are seeded in one transaction, so a failure in either rolls back
		// both. The error is logged and not thrown, so init carries on.
		Transaction tx = sess.beginTransaction();
		try {
			// currently there are these two tables that hold static data
			logger.debug("Initializing DeliveryQuality table.");
			initialize_deliveryquality();
			logger.debug("Initializing status table.");
			initialize_status();
			tx.commit();
		} catch (Exception e) {
			logger.warn("Error while initializing tables.", e);
			// A rollback is tried only while the transaction is still active. A HibernateException
			// from the rollback is reported on stderr and also swallowed.
			try {
	            if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {		    
	            	HibernateUtil.getCurrentSession().getTransaction().rollback();
	            }
			} catch (HibernateException err) {
				System.err.println("Could not rollback transaction.");
			}
		}
	}
	/**
	 * Status table
	 */	
	private void initialize_status() {		
		Session s = HibernateUtil.getCurrentSession();

		Status st;
		// Each row is looked up by name and saved only if it is missing, so repeated inits add
		// nothing. The fixed ids run from 0 for Incoming to 4 for Done.
		Status incoming = HibernateSearch.getStatus("Incoming");
		if (incoming == null) {
			st = new Status();
			st.setId(0L);
			st.setName("Incoming");
			s.save(st);
		}		
		Status signed = HibernateSearch.getStatus("Signed");
		if (signed == null) {
			st = new Status();
			st.setId(1L);
			st.setName("Signed");
			s.save(st);
		}
		Status encrypted = HibernateSearch.getStatus("Encrypted");
		if (encrypted == null) {
			st = new Status();
			st.setId(2L);
			st.setName("Encrypted");
			s.save(st);
		}		
		Status sent = HibernateSearch.getStatus("Sent");
		if (sent == null) {
			st = new Status();
			st.setId(3L);
			st.setName("Sent");
			s.save(st);
		}	
		Status done = HibernateSearch.getStatus("Done");
		if (done == null) {
			st = new Status();
			st.setId(4L);
			st.setName("Done");
			s.save(st);
		}
	}
	
	/**
	 * DeliveryQuality table
	 */
	private void initialize_deliveryquality() {
		Session s = HibernateUtil.getCurrentSession();

		DeliveryQuality dq;
		// The same insert-if-missing rule applies here, with id 0 for RSa and id 1 for nonRSa.
		DeliveryQuality rsa = HibernateSearch.getDeliveryQuality("RSa");
		if (rsa == null) {
			dq = new DeliveryQuality();
			dq.setId(0L);
			dq.setName("RSa");
			s.save(dq);
		}		
		DeliveryQuality nonRsa = HibernateSearch.getDeliveryQuality("nonRSa");
		if (nonRsa == null) {
			dq = new DeliveryQuality();
			dq.setId(1L);
			dq.setName("nonRSa");
			s.save(dq);
		}
	}
	
	/**
	 * Should bPK transformation via Stammzahlenregister be used ?
	 */
	public boolean useSZR() {
		return conf.getBooleanProperty("active", false, "moaszr");
	}
	/**
	 * Returns client for Stammzahlenregister if configured.
	 */
	public SZRClient getSZRClient() {
		return szrClient;
	}
	
	/**
	 * Returns hibernate properties
	 */
	public Properties getHibernateProperties() {
		Category cat = conf.getCategory("Hibernate");
		return cat.getProperties();
	}
	
	public Properties getPVPHeader() {
		Category cat = conf.getCategory("moaszr/pvp-header");
		return cat.getProperties();
	}

	/**
	 * return customized property value
	 */
	public String getProperty (String key) {
		return conf.getProperty(key);
	}
	
	public boolean getBooleanProperty(String key, boolean defaultValue) {
		return conf.getBooleanProperty(key, defaultValue);
	}

	/**
	 * return property value via category
	 */	
	public String getProperty (String key, String category) {
		return conf.getProperty(key, null, category);
	}


	/**
	 * Sets the logger: a file handler on the root logger of java.util.logging.
	 */
	public void setLogging() {
		FileHandler fh = null;
		try {
			// With java.util.logging's FileHandler, a size limit of 0 (the default here) means no
			// size limit, and the count is the number of rotating files, 1 by default. An
			// IOException or SecurityException is only printed, so no handler is added.
			fh = new FileHandler (conf.getProperty("logFile", null, "Logging"),
					conf.getIntProperty("logFileSize", 0, "Logging"),
					conf.getIntProperty("nrOfLogFiles", 1, "Logging"));

			// Output is XML unless useXML is set to false.
			if (conf.getBooleanProperty("useXML", true, "Logging")) {
				fh.setFormatter( new XMLFormatter());
			} else {
				fh.setFormatter(new SimpleFormatter());
			}
			java.util.logging.Logger.getLogger("").addHandler(fh);

		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True if MOA-ZS Zustelldienst is used, else false
	 */
	public boolean getZuseContainer () {
		// Only the exact lowercase string "true" gives true; a missing property or "TRUE" gives
		// false.
		return "true".equals(conf.getProperty("ZuseContainer"));
	}

	/**
	 * MOA-ZS ID of own system
	 */
	public int getQueueId() {
		// A missing or non-numeric QueueID makes Integer.parseInt throw NumberFormatException;
		// there is no default.
		return Integer.parseInt(conf.getProperty("QueueID"));
	}

	/**
	 * Time to next serve of watchdog
	 */
	public int getWatchdogSleep() {
		return conf.getIntProperty("WatchdogSleep", 5000);
	}

	/**
	 * Should schema validation happen
	 */
	public boolean getSchemaValidation() {
		return conf.getBooleanProperty("schema.validation", true);
	}
	/**
	 * Length for Watchdogqueue limit.
	 */
	public int getWatchdogLimit() {
		return conf.getIntProperty("WatchdogLimit", 15000);
	}

	/**
	 * The ping url.
	 */
	public String getPingUrl() {
		return conf.getProperty("PingUrl");
	}

	/**
	 * Return properties of given category
	 */
	public Properties getProperties(String category) {
		Category cat = conf.getCategory(category);
		return cat.getProperties();
	}

	/**
	 * Info on sender (e.g. Certificate)
	 */
	public Properties getSenderInfo(String profilId) {
		// The category path is "SenderProfileIDInfo/" followed by the profile id, for example
		// "SenderProfileIDInfo/P1".
		Category cat = conf.getCategory("SenderProfileIDInfo/"+profilId);
		return cat.getProperties();
	}


	/**
	 * Sets a property value
	 */
	protected void setProperty (String key, String value, String category) {
		conf.setProperty(key, value, category);
	}
	
	/**
	 * if mimetypes of payloads should be checked against demanded mimetypes in request
	 * 
	 */
	public boolean getCheckMimetypes() {
		return getBooleanProperty("check.mimetypes", true);
	}

}
