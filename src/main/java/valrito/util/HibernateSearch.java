package valrito.util;

import java.util.List;

import valrito.modell.DeliveryQuality;
import valrito.modell.Status;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Static helpers that run Hibernate Criteria queries on the session returned by
 * HibernateUtil.getCurrentSession().
 */
public class HibernateSearch {
	
	private static Logger logger = Logger.getLogger(HibernateSearch.class);
	
	/**
	 * Versucht, einen Auslieferungsgrad durch ein genaues
	 * Suchkriterium zu finden.
	 * @param name Name der Auslieferungsgrades, der gesucht werden soll.
	 * @return Den ersten gefundenen Auslieferungsgrad, falls es einen Treffer
	 * gab; andernfalls <code>null</code>.
	 */
	public static DeliveryQuality getDeliveryQuality(String name) {
		// Matches "name" by equality; if several rows match, only the first element in list order
		// is returned.
		List result = searchByCriteria(DeliveryQuality.class, MiscUtil.criterionToArray(Restrictions.eq("name", name)));
		if(result.size() == 0) {
			return null;
		}
		else {
			return (DeliveryQuality) result.get(0);
		}
	}
	
	/**
	 * Versucht, einen Status durch ein genaues
	 * Suchkriterium zu finden.
	 * @param name Name des Status, der gesucht werden soll.
	 * @return Den ersten gefundenen Status, falls es einen Treffer
	 * gab; andernfalls <code>null</code>.
	 */
	public static Status getStatus(String name) {
		List result = searchByCriteria(Status.class, MiscUtil.criterionToArray(Restrictions.eq("name", name)));
		if(result.size() == 0) {
			return null;
		}
		else {
			return (Status) result.get(0);
		}
	}
	
	
	/**
	 * Diese Methode sucht nach den entsprechenden Hibernate-
	 * Criterion.
	 * @param clazz Die Klasse, in der gesucht werden soll.
	 * @param criterions Die einzelnen Begrenzungen der Suche
	 * @return Gefundene Objekte
	 * @throws HibernateException bei einem Fehler der Suche
	 */
	public static List searchByCriteria(Class clazz, Criterion[] criterions) {
		List result = null;
		try {
			Session session=HibernateUtil.getCurrentSession();
			// Hibernate-Criteria-Objekt erstellen
			Criteria criteria = session.createCriteria(clazz);
			// A null or empty array adds no restriction, so the query then returns every persisted
			// instance of clazz.
			if(MiscUtil.isNotEmpty(criterions)) {
				logger.debug("Looking for (criterion(s) = " + MiscUtil.toString(criterions) + ").");
				for(int i = 0; i < criterions.length; i++) {
					criteria.add(criterions[i]);
				}
			}
			logger.debug("Effective criteria: " + criteria.toString());
			// Suchanfrage absetzen & Ergebnis holen
			result = criteria.list();
		}
		catch(HibernateException hex) {
			// Logged and passed on, so callers can tell a failure from an empty result.
			logger.warn("Fehler bei der Suche aufgetreten.", hex);
			throw hex;
		}
		return result;
	}
}
