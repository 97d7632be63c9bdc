package valrito.util;

import java.util.Iterator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.classic.Session;
import org.hibernate.tool.hbm2ddl.SchemaExport;

/**
 * Utility-Klasse zur Handhabung hibernate.
 */
public final class HibernateUtil {
	
	/** Logger für diese Klasse */
	private static Logger log = Logger.getLogger(HibernateUtil.class);
	
	/** Sesionfactory, die einzige Instanz je Anwendung. */
	private static SessionFactory sessionFactory;
	
	/** Thread-lokale Variable, die jeweils die Session enthält */
	private static final ThreadLocal THREAD_LOCAL = new ThreadLocal();
	
	/**
	 * Gibt an, ob Hibernate sein Session-Handling automatisch 
	 * durchführt (<code>true</code>) oder dies nicht tut (<code>false</code>)
	 * (d.h. eigenhändig)
	 */
	private static boolean automaticSessionHandling = false;
	
	/**
	 * Die möglichen Werte des Schlüssels im Property-Set "hibernate.current_session_context_class"
	 * bei hibernate.
	 */
	private static final String[] AUTOMATIC_SESSION_HANDLING_VALUES = {"jta", "thread"};
	
	/** Schlüssel zur Abfrage der automatischen Session-Verwaltung */
	private static final String SESSION_HANDLING_KEY = "hibernate.current_session_context_class";
	
	/** Hibernate-Konfiguration */
	private static Configuration configuration;
	
	/**
	 * Liefert die aktuelle Konfiguration von Hibernate.
	 * @return Die Hibernate-Konfiguration.
	 */
	public static Configuration getConfiguration() { 
		return configuration; 
	}
	
	/**
	 * Bringt die Hibernate-Session-Factory zum Laufen.
	 * @param hbmConfig Der aktuelle Stand der Hibernate-Konfiguration.
	 */
	public static void initHibernate(MoaConfig hbmConfig) {
		if(hbmConfig != null) {
			// trimToNull turns a missing or blank value into null, which leaves
			// automaticSessionHandling at its previous value. The test below is a case-sensitive
			// substring match, so any value containing "jta" or "thread" counts as automatic.
			String scm = StringUtils.trimToNull(hbmConfig.getHibernateProperties().getProperty(SESSION_HANDLING_KEY));
			if(scm != null) {
				// Liegt einer der möglichen Werte vor, ist das ein Indiz dafür, 
				// dass Hibernate seine Session-Verwaltung automatisch durchführt
				automaticSessionHandling = scm.indexOf(AUTOMATIC_SESSION_HANDLING_VALUES[0]) != -1 ||
										   scm.indexOf(AUTOMATIC_SESSION_HANDLING_VALUES[1]) != -1;
			}
			log.debug("Evaluating hibernate property \"" + SESSION_HANDLING_KEY + "\".");
			if(automaticSessionHandling) {
				log.info("Hibernate is automatically handling session context management.");
			}
			else {
				log.info("Hibernate is NOT automatically handling session context management. Using build-in ThreadLocal session handling.");
			}
			// Assigned before the factory is built, so configuration stays set even if building
			// fails.
			configuration = hbmConfig.getHibernateConfiguration();
			try {
				// Sessionfactory erzeugen
				log.debug("Creating initial session factory...");
				sessionFactory = configuration.buildSessionFactory();
				log.debug("Initial session factory successfully created.");
			}
			catch (Throwable ex) {
				log.error("Initial session factory creation failed: " + ex.getMessage());
				// Every failure, including Errors, reaches the caller as
				// ExceptionInInitializerError, not as HibernateException.
				throw new ExceptionInInitializerError(ex);
			}
		}
		else {
			// Nothing is changed here; sessionFactory and configuration keep whatever they held
			// before.
			log.warn("There was no hibernate configuration provided.");
		}
	}
	
	/**
	 * Liefert die aktuelle Sitzung oder erzeugt eine neue.
	 * @return Die aktuell eingetragene Session
	 */
	public static Session getCurrentSession() {
		// In automatic mode the factory's own context owns the session and THREAD_LOCAL is never
		// read.
		if(automaticSessionHandling) {
			return sessionFactory.getCurrentSession();
		}
		else {
			Session session = (Session) THREAD_LOCAL.get();
			// A disconnected session is replaced; getNewSession closes it before opening another.
			if(session == null || !session.isConnected()) {
				session = getNewSession();
			}
			return session;
		}
	}

	/**
     * Liefert eine neue Sitzung und schließt eine eventuell vorhandene
     * alte Sitzung (ung. äquivalent zu <code>openSession()</code> 
     * @return Die aktuelle Session. 
     */
	public static Session getNewSession() {
		if(automaticSessionHandling) {
			// Erzeugen von Session wird von hibernate gehandhabt
			log.warn("Session is being automatically handled by hibernate. Therefore this session maybe not being newly created. Use HibernateUtil.getCurrentSession() instead.");
			return sessionFactory.getCurrentSession();
		}
		else {
			// Wir handhaben die Session 
			Session session = (Session) THREAD_LOCAL.get();
			// Any leftover session is closed first, so each thread holds at most one session
			// opened here.
			if(session != null) {
				log.warn("Previous session has not been closed; closing session now.");
				closeSession();
			}
			log.debug("Opening new hibernate session...");
			try {
				session = sessionFactory.openSession();
				THREAD_LOCAL.set(session);
			}
			catch (HibernateException hex) {
				log.error(hex.getMessage());
				throw hex;
			}
			return session;
		}
	}
	
	/**
	 * Beendet die aktuelle sitzung.
	 */
	public static void closeSession() {
		if(automaticSessionHandling) {
			log.warn("Session is being automatically handled by hibernate. Therefore the current session cannot be closed on demand.");
		}
		else {
			log.debug("Closing current hibernate session...");
			Session session = (Session) THREAD_LOCAL.get();
			// Cleared before close, so even if close throws, the next getCurrentSession opens a
			// fresh session.
			THREAD_LOCAL.set(null);
			if(session != null) {
				try {
					session.close();
				}
				catch (HibernateException hex) {
					log.error(hex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Exportiert das Datenbankschema so, wie es von hibernate benötigt wird.
	 * <b>Vorsicht:</b> Hierbei wird das Schema komplett neu erzeugt. Bereits
	 * vorhandene Daten gehen dabei nach Möglichkeit verloren.
	 * @param config Die Konfiguration, die diverse hbm.xml-Klassen enthält.
	 * @param forceCreation Sollen Fehler beim Löschen des Schemas ignoriert werden,
	 * so ist dieser Paramter <code>true</code>. 
	 */
	public static void schemaExport(MoaConfig config, boolean forceCreation) {
		// Hibernate ggf. starten
		if(configuration == null) {
			// Only runs when no configuration is set yet; otherwise the passed config is ignored
			// and the stored configuration is exported.
			initHibernate(config);
		}
		// Fertig, Schema exportieren
		schemaExport(configuration, forceCreation);
	}
	
	/**
	 * Exportiert das Datenbankschema so, wie es von hibernate benötigt wird.
	 * <b>Vorsicht:</b> Hierbei wird das Schema komplett neu erzeugt. Bereits
	 * vorhandene Daten gehen dabei nach Möglichkeit verloren.
	 * @param configuration Die Hibernate-Konfiguration.
	 * @param forceCreation Sollen Fehler beim Löschen des Schemas ignoriert werden,
	 * so ist dieser Paramter <code>true</code>. 
	 */
	public static void schemaExport(Configuration configuration, boolean forceCreation) {
		if(configuration == null) {
			throw new NullPointerException("configuration must not be null");
		}
		SchemaExport schemaExport = new SchemaExport(configuration);
		// Erst mal alles löschen
		log.debug("Dropping schema...");
		// Lets drop continue past failing statements; failures are collected in getExceptions()
		// instead of being thrown.
		schemaExport.setHaltOnError(false);
		// drop(false, true): the script is not printed to the console but executed against the
		// database.
		schemaExport.drop(false, true);
		if(schemaExport.getExceptions().size() != 0) {
			log.error("Schema could not be completely dropped.");
			Iterator exIt = schemaExport.getExceptions().iterator();
			StringBuffer buffer = new StringBuffer();
			while(exIt.hasNext()) {
				buffer.append(((Exception)exIt.next()).getMessage());
				if(exIt.hasNext()) {
					buffer.append(", ");
				}
			}
			// With forceCreation, drop errors are only logged and creation still proceeds.
			if(!forceCreation) {
				throw new HibernateException("Schema could not be completely dropped (" + buffer.toString() + ").");
			}
		}
		else {
			log.debug("Schema successfully dropped.");
		}
		// Alles wieder anlegen
		log.debug("Creating schema...");
		schemaExport.execute(false, true, false, true);
		if(schemaExport.getExceptions().size() != 0) {
			log.error("Schema could not be completely created.");
			Iterator exIt = schemaExport.getExceptions().iterator();
			StringBuffer buffer = new StringBuffer();
			while(exIt.hasNext()) {
				buffer.append(((Exception)exIt.next()).getMessage());
				if(exIt.hasNext()) {
					buffer.append(", ");
				}
			}
			// Creation errors always throw, whatever forceCreation says.
			throw new HibernateException("Schema could not be completely created (" + buffer.toString() + ").");
		}
		else {
			log.debug("Schema successfully created.");
		}
	}
	
	
	/** Konstruktor (privat) */
	private HibernateUtil() {
	}
}
