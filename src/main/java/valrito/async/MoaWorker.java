/*
 * Runs one queued request per call and moves it through the status ids 0 (new), 1 (sign), 2
 * (mime), 3 (send) and 4 (delete). doSomething loads the Request by id inside a Hibernate
 * transaction, dispatches on its status to exactly one handler, stores the status the handler
 * returns, commits, and then puts the id back on the worker's queue so the next step runs on a
 * later call. A handler returns -1 when the status must not change, either because it stored a
 * retry count, a retry time and queue id -1 or because it deleted the request. Failures that are
 * not retried notify the sending application and return 4. When MoaSync reports many active
 * requests, the worker sleeps first and leaves requests off the queue by giving them queue id -1.
 */
package valrito.async;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import valrito.api.MoaException;
import valrito.api.MoaSync;
import valrito.external.AppNotification;
import valrito.external.MoaDelivery;
import valrito.external.MoaSMIME;
import valrito.external.MoaSS;
import valrito.modell.Payload;
import valrito.modell.Request;
import valrito.modell.Status;
import valrito.modell.XmlDocument;
import valrito.util.HibernateUtil;
import valrito.util.MoaConfig;
import valrito.util.MoaDeckblatt;
import valrito.util.MoaFactory;

import net.sf.sellavel.QueueException;
import net.sf.sellavel.WorkerThread;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.log4j.Logger;
import org.bouncycastle.util.encoders.Hex;
import org.hibernate.HibernateException;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Transaction;
import org.hibernate.classic.Session;

/**
 * Der MoaWorker führt die Anfragen auf der Warteschlange aus und ruft je nach Status die Module
 * MoaDeckblatt, MoaSS, MoaSMIME und MoaDelivery auf.
 */
public class MoaWorker extends WorkerThread
{
    private static Logger logger = Logger.getLogger(MoaWorker.class);
    /**
     * Read only by sendRequest, to check demo mode; the other handlers build their own MoaConfig.
     */
    private MoaConfig config = null;
    
    /**
     * Instantiiert einen neuen MoaWorker
     */
    public MoaWorker()
    {
        config = new MoaConfig();
    }
    
    /**
     * Führt eine Anfrage aus. 
     * 
     * @param o Die Anfrage (valrito.modell.Request.id) die ausgeführt werden soll
     */
    public void doSomething(Object o)
    {
        // Declared outside the try so the finally block can read the queue id that was set during
        // processing.
        Request r = null;
        
        // Es wird geschaut, ob sich zu viele Threads in Ausführung befinden, ist dem so,
        // wartet der MoaWorker bis er den Thread ausführt ...
        logger.debug("Async: doSomething ...");
        logger.debug("REQUESTCOUNT " + MoaSync.getCount());
        // Throttling: above 5 active requests the worker sleeps count * 5000 ms, capped at 30000
        // ms. For example, a count of 6 gives 30000 ms, and a count of 8 gives 40000 ms, which is
        // capped to 30000.
        if (MoaSync.getCount() > 5) {
            try {
                int w = MoaSync.getCount() * 5000;
                logger.debug("Schlafe: "+w);
                Thread.sleep((w < 30000)?w:30000);
            } catch (Exception e) { 
                // An interrupted or failed sleep is only logged, and the request is still
                // processed.
                logger.warn("Schwerer Fehler: "+e.getMessage());
            }
        }
        
        // Die eigentliche Arbeit beginnt jetzt hier ...
        int result = -1;
        // Stays true unless the commit succeeds; the finally block uses it to choose between
        // rollback and re-enqueue.
        boolean error = true;
        Session sess = HibernateUtil.getCurrentSession();
        Transaction tx = sess.beginTransaction();
        try {
            // Vielleicht wurde die Anfrage ja bereits gelöscht ... Nun, dann wird nichts mehr ausgeführt ...
            r = (Request)sess.get(Request.class, (Long)o);
            // A request deleted since it was queued ends here: the rollback runs and the id is not
            // put back on the queue.
            if (r == null) {
                throw new ObjectNotFoundException((Long)o, Request.class.toString());
            }
            // Schauen, welcher Aktion als nächstes ausgeführt werden soll
            switch ((int)(r.getStatus().getId())) {
	            case 0: // new
	                result = newRequest(sess, r);
	                break;
	            case 1: // sign
	                result = signRequest(sess, r);
	                break;
	            case 2: // mime
	                result = mimeRequest(sess, r);
	                break;
	            case 3: // send
	                result = sendRequest(sess, r);
	                break;
	            case 4: // delete
	                result = deleteRequest(sess, r);
	                break;
	            default:
	                break;
            }
            // Only a non-negative result is a new status; -1 means the handler already set the
            // retry fields or removed the request.
            if (result >= 0) {
                // Wenn bis hierhin alles gut gelaufen ist, muß das Request und der Status abgespeichert werden.
                r.setStatus((Status)sess.load(Status.class, new Long(result)));
                // The new queue id comes from MoaFactory only below 5 active requests. At 5 or
                // more the request gets -1 and is not re-enqueued, so a count of exactly 5 skips
                // both the sleep and the re-enqueue.
                if (MoaSync.getCount() < 5) {
                    // Das Request wird wieder enqueued
                    r.setQueueId(MoaFactory.getQueueId());
                } else {
                    r.setQueueId(-1);
                }
            }
            // Committing before re-enqueueing means the next call that takes this id reads the
            // stored new status.
            tx.commit();
            error = false;
        } catch (HibernateException he) {
            logger.warn("Hibernate Exeption ...", he);
        } catch (Exception e) {
            logger.warn("General Exception ...", e);
        } catch (Throwable e) {
            // Even a Throwable is caught so the worker thread keeps running; error stays true and
            // the transaction is rolled back.
            logger.warn("General Throwable ...", e);
        } finally {
            try {
                // Bei einem Fehler wurd ein Rollback gemacht ...
                // Wenn bei Bearbeitung alles ok war, wird das Request wieder reenqueued.
                if (error) {
                    logger.debug("rollback ...");
                    try {
                        // The transaction is checked through the current session, and rollback
                        // runs only while it is still active.
                        if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {
                            HibernateUtil.getCurrentSession().getTransaction().rollback();
                        }
                    } catch (HibernateException he) {
                        logger.warn("Could not rollback transaction.");
                    }
                }
                if (!error && result >= 0) {
                    logger.debug("worked ...");
                    // Re-enqueue needs all of these: a successful commit, a real new status, and a
                    // non-negative queue id as set above.
                    if (r.getQueueId() >= 0) {
                        reenqueue(r.getId());
                    }
                }
            } catch (HibernateException he) {
                logger.warn("Hibernate Exeption ...", he);
            }
        }
    }
    
    /**
     * Bearbeitet einen neues Request
     * @param sess Ausführende Session
     * @param r Das zu untersuchende Request
     * @return Den neuen Status
     */
    private int newRequest(Session sess, Request r) {
        // Holds the URL of the last attachment that failed to download and is passed along in
        // error notifications.
        String brokenURL = "";
        logger.debug("Async: new ...");
        MoaConfig mcfg = new MoaConfig();
        Properties info = mcfg.getSenderInfo(r.getSenderProfileId());
        // Es wird geschaut, ob kein 'Deckblatt' gemacht werden soll ...
        boolean skipDeckblatt = false;
        // Only the exact values "yes" or "true" skip the cover sheet; the default is "false" and
        // the comparison is case-sensitive.
        String skipDeckblattProperty = info.getProperty("SkipDeckblatt", "false");
        if ("yes".equals(skipDeckblattProperty) || "true".equals(skipDeckblattProperty)) {
            skipDeckblatt = true;
        }
        // A cover sheet is generated only if none is attached yet, so a retried new request does
        // not get a second XmlDocument.
        if (skipDeckblatt || (r.getXmlDocument() != null)) {
            logger.info("Skipping 'deckblatt' generation ...");
        } else {
            // Zuerst wird das Deckblatt als XMLDocument generiert.
            // Anschließend wird es in Hibernate abgespeichert ...
            try {
                MoaDeckblatt dm = new MoaDeckblatt();
                XmlDocument xml = dm.makeDeckblatt(r);
                // The document is saved before it is attached. A HibernateException is rethrown,
                // so doSomething rolls back the whole step.
                sess.save(xml);
                r.setXmlDocument(xml);
            } catch (HibernateException he) {
                logger.warn("HibernateException ...", he);
                throw he;
            }
        }
        // Wenn ein XML Profil angehängt ist, wird es hier geladen...
        if ((r.getXmlDocument() != null) && (r.getXmlDocument().getXmlProfileId() != null)) {
        	logger.info("Async: XmlProfile nachladen ...");
        	XmlDocument xdoc = r.getXmlDocument();
        	// Profile settings come from the config section "XmlProfile/" followed by the profile
        	// id.
        	Properties xp = mcfg.getProperties("XmlProfile/"+xdoc.getXmlProfileId());
        	xdoc.setFilename(xp.getProperty("FileName"));
        	xdoc.setMimetype(xp.getProperty("MIMEType"));
        	xdoc.setResultingMimetype(xp.getProperty("ResultingMIMEType"));
        	xdoc.setXpath(xp.getProperty("SignatureXPath"));
        	// A missing or non-numeric SignatureXPathIndex throws NumberFormatException, which
        	// propagates to doSomething and causes a rollback.
        	xdoc.setXpathIndex(Integer.parseInt(xp.getProperty("SignatureXPathIndex")));
        	xdoc.setPstylesheetName(xp.getProperty("PreviewStylesheetName"));
        	try {
        		// A missing or empty SignatureStylesheet path clears the stored signature
        		// stylesheet.
        		if ((xp.getProperty("SignatureStylesheet") == null) || (xp.getProperty("SignatureStylesheet").equals(""))) {
        			xdoc.setSstylesheet(null);
        		} else {
	        		// Reads the file line by line, ends every line with '\n', and converts it with
	        		// the platform default charset. File errors are only logged and the previous
	        		// value is kept.
	        		BufferedReader in = new BufferedReader(new FileReader(xp.getProperty("SignatureStylesheet")));
	        		StringBuffer buffer = new StringBuffer();
	        		String line = in.readLine();
	        		while(line != null) {
	        			buffer.append(line).append('\n');
	        			line = in.readLine();
	        		}
	        		in.close();
	        		xdoc.setSstylesheet(buffer.toString().getBytes());
        		}
        	} catch (FileNotFoundException fnf) {
        		logger.warn("File Not Found", fnf);
        	} catch (IOException ioe) {
        		logger.warn("IOException", ioe);
        	}
        	try {
        		// The preview stylesheet is read the same way but without an empty-path check.
        		BufferedReader in = new BufferedReader(new FileReader(xp.getProperty("PreviewStylesheet")));
        		StringBuffer buffer = new StringBuffer();
        		String line = in.readLine();
        		while(line != null) {
        			buffer.append(line).append('\n');
        			line = in.readLine();
        		}
        		in.close();
        		xdoc.setPstylesheet(buffer.toString().getBytes());
        	} catch (FileNotFoundException fnf) {
        		logger.warn("File Not Found", fnf);
        	} catch (IOException ioe) {
        		logger.warn("IOException", ioe);
        	}
        }
        // Die angehängten Dokumente müssen hier noch geladen werden ...
        Set payload = r.getPayload();
        boolean error = false;
        if (payload != null) {
            for(Iterator i = payload.iterator(); i.hasNext();) {
                Payload p = (Payload)i.next();
                // Only payload entries with a non-empty URL are fetched; the rest keep their
                // stored data.
                if ((p.getUrl() != null) && (!p.getUrl().equals(""))) {
                    try {
                        HttpClient client = new HttpClient();
                        logger.info(p.getUrl());
                        GetMethod gm = new GetMethod(p.getUrl());
                        client.executeMethod(gm);
                        // Was geladen wird muß jetzt als Byte Array ...
                        p.setData(gm.getResponseBody());
                        logger.debug(new String(p.getDataAsByteArray()));
                        // Without an expected checksum the download is accepted as is.
                        if ((p.getMd5checksum() == null) || (p.getMd5checksum().equals(""))) {
                            continue;
                        }
                        logger.debug("Checking MD5");
	                    try {
	                        MessageDigest md5 = MessageDigest.getInstance("MD5");
	                        md5.update(p.getDataAsByteArray());
	                        byte[] digest = md5.digest();
	                        logger.debug(new String(Hex.encode(digest)));
	                        logger.debug(p.getMd5checksum());
	                        // Hex.encode yields lowercase hex, so the comparison is exact and
	                        // case-sensitive. For example, digest bytes 0x0a 0xff become "0aff",
	                        // and a stored "0AFF" would not match.
	                        if (p.getMd5checksum().equals(new String(Hex.encode(digest)))) {
	                            continue;
	                        }
                            // A checksum mismatch notifies the application and ends the request
                            // with status 4 at once; the remaining attachments are not fetched.
                            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
                            appn.sendError("MZS"+r.getId(), "500", "MD5 Prüfsumme falsch", brokenURL);
                            return 4;
	                    } catch (NoSuchAlgorithmException nsae) {
                            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
                            appn.sendError("MZS"+r.getId(), "500", "MD5 kann nicht geprüft werden", brokenURL);
                            return 4;
	                    }
                    } catch (IOException ioe) {
                        // A download failure does not stop the loop; the other attachments are
                        // still fetched, and brokenURL keeps the last failing URL.
                        logger.warn("IO Exeption ...", ioe);
                        error = true;
                        brokenURL = p.getUrl();
                    }
                }
            }
        }
        
        if (error) {
            // Retry limits come from the "clientapp" config. With MaxRetry 3, failures at retry
            // counts 0, 1 and 2 are retried and the fourth failure notifies. With RetryTimeout 60,
            // the retry time is now + 60000 ms.
            if (r.getRetryCount() < Integer.parseInt(mcfg.getProperty("MaxRetry", "clientapp"))) {
                logger.warn("Retrying APPID="+r.getAppDeliveryId()+" ("+r.getRetryCount()+")");
                r.setRetryCount(r.getRetryCount()+1);
                r.setRetryTs(new Date((new Date()).getTime()+(Integer.parseInt(mcfg.getProperty("RetryTimeout", "clientapp")) * 1000)));
                r.setQueueId(-1);
                // Returning -1 keeps status 0, and queue id -1 stops doSomething from
                // re-enqueueing.
                return -1;
            }
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            appn.sendError("MZS"+r.getId(), "500", "Kann Attachments nicht laden", brokenURL);
            return 4;            
        }
        // Zum Schluß wird auf den nächsten Status (SIGN) gesetzt ...
        r.setRetryCount(0);
        logger.debug("return ...");
        return 1;
    }

    /**
     * Bearbeitet ein signSigRequest
     * @param sess Ausführende Session
     * @param r Das zu bearbeitende Request
     * @return Der Status, der als nächstes ausgeführt werden soll oder -1, wenn ein Retry gemacht wird
     */
    private int signRequest(Session sess, Request r) {
        byte[] data = null;
        boolean error = false;
        try {
            logger.info("Async: sign ...");
            // Without a signature profile, signing is skipped and the request goes straight to
            // mime (2).
            if ((r.getSignatureProfileId() == null) || (r.getSignatureProfileId().equals(""))) {
                logger.info("Async: Skipping signature ...");
                r.setRetryCount(0);
                return 2;
            }
            MoaSS moass = new MoaSS();
	        XmlDocument xml = r.getXmlDocument();
            data = moass.sign(xml, r.getPayload(), r.getSignatureProfileId(), sess);
            // A null signature sets error before throwing, so the catch skips the retry and
            // notifies at once. Only MoaExceptions thrown by sign itself are retried, under the
            // "moass" limits.
            if (data == null) {
                error = true;
                throw new MoaException("Signature failed ...");
            }
            // The signed bytes replace the data of the attached XmlDocument.
            xml.setData(data);
            r.setRetryCount(0);
        } catch (MoaException me) {
            logger.warn("MoaException ...", me);
            MoaConfig mcfg = new MoaConfig();
            if (!error && r.getRetryCount() < Integer.parseInt(mcfg.getProperty("MaxRetry", "moass"))) {
                logger.warn("Retrying APPID="+r.getAppDeliveryId());
                r.setRetryCount(r.getRetryCount()+1);
                r.setRetryTs(new Date((new Date()).getTime()+(Integer.parseInt(mcfg.getProperty("RetryTimeout", "moass")) * 1000)));
                r.setQueueId(-1);
                return -1;
            }
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            appn.sendError("MZS"+r.getId(), "500", "Nachricht kann nicht Signiert werden", null);
            return 4;
        }
        return 2;
    }
    
    /**
     * Verpaket das Request in ein S/MIME-Container
     * @param sess Ausführende Session
     * @param r Das Request, das verpackt werden soll
     * @return Der nächste Status der ausgeführt wird.
     */
    private int mimeRequest(Session sess, Request r) {
        try {
            logger.info("Async: mime/encrypt ...");
            MoaSMIME smime = new MoaSMIME();
            // Builds the S/MIME message from the XML document and all payload entries.
            smime.makeMessage(r.getXmlDocument(), r.getPayload());
            boolean crypt = false;

            // Encryption happens only when the delivery server has a non-empty certificate
            // attached.
            if ((r.getZuseserver() != null) && (r.getZuseserver().getCertAsByteArray() != null) && (r.getZuseserver().getCertAsByteArray().length != 0)) {
                logger.debug("encryption ...");
                crypt = true;
                byte[] cert = r.getZuseserver().getCertAsByteArray();
                try {
                    smime.encrypt(cert);
                } catch (MoaException me) {
                    throw me;
                }
            }
            Payload p = new Payload();
            logger.debug("clear old payload ...");
            byte[] data = smime.getResult();
            // Old payload rows are deleted and the set is cleared, so the request afterwards holds
            // only the new container.
            if (r.getPayload() != null) {
                for(Iterator i = r.getPayload().iterator(); i.hasNext();) {
                    sess.delete(i.next());
                }
                r.getPayload().clear();
            }
            logger.debug("add payload ...");
            p.setData(data);
            p.setRequest(r);
            // Encrypted output is labelled pkcs7-mime and plain output multipart/mixed.
            p.setMimetype(crypt?"application/pkcs7-mime":"multipart/mixed");
            sess.save(p);
            r.addPayload(p);
            logger.debug("reenqueue request ...");
            r.setRetryCount(0);
            // Next step is send (3).
            return 3; 
        }  catch (HibernateException he) {
            logger.warn("HibernateExeption .("+r.getId()+")..", he);
            logger.warn("APPID="+r.getAppDeliveryId());
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            appn.sendError("MZS"+r.getId(), "500", "Nachricht kann nicht verschlüsselt werden", null);
            return 4;
        } catch (MoaException me) {
            logger.warn("MOAException ...", me);
            logger.warn("APPID="+r.getAppDeliveryId());
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            appn.sendError("MZS"+r.getId(), "500", "Nachricht kann nicht verschlüsselt werden", null);
            return 4;
        } catch (IOException ioe) {
            logger.warn("HibernateExeption .("+r.getId()+")..", ioe);
            logger.warn("APPID="+r.getAppDeliveryId());
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            appn.sendError("MZS"+r.getId(), "500", "Nachricht kann nicht verschlüsselt werden", null);
            return 4;
        }
    }
    
    /**
     * Verschickt ein Request an den Moa Delivery Server
     * @param sess Ausführende Session 
     * @param r Das zu verarbeitende Request 
     * @return Der nächste Status der ausgeführt werden soll oder -1, wenn ein Retry gemacht wird.
     */
    private int sendRequest(Session sess, Request r) {
        logger.info("Async: send ...");

        // In demo mode nothing is sent and no notification goes out; the request goes straight to
        // delete.
        if (config.isDemoMode()) {
            logger.info("Demo mode active - Skipping sending of delivery request to delivery server.");
            return 4;
        }

        MoaDelivery md = new MoaDelivery();
        
        int status = md.createDeliveryRequest(sess, r);
        // A negative status from createDeliveryRequest means delivery failed, and it is retried
        // under the "MoaDelivery" limits.
        if (status < 0) {
            MoaConfig mcfg = new MoaConfig();
            if (r.getRetryCount() < Integer.parseInt(mcfg.getProperty("MaxRetry", "MoaDelivery"))) {
                logger.warn("Retrying APPID="+r.getAppDeliveryId()+" ("+r.getRetryCount()+")");
                r.setRetryCount(r.getRetryCount()+1);
                r.setRetryTs(new Date((new Date()).getTime()+(Integer.parseInt(mcfg.getProperty("RetryTimeout", "MoaDelivery")) * 1000)));
                r.setQueueId(-1);
                return -1;
            }  
            AppNotification appn = new AppNotification(r.getSenderProfileId(), r.getAppDeliveryId());
            // After the last retry the application is notified, and execution falls through to
            // reset the retry count and return 4.
            appn.sendError("MZS"+r.getId(), "500", "Nachricht kann nicht zugestellt werden", null);
        }
        r.setRetryCount(0);
        return 4;
    }
    
    /**
     * Löscht ein Request
     * @param sess Ausführende Session
     * @param r Das zu löschende Request
     * @return -1
     */
    private int deleteRequest(Session sess, Request r) {
        try {
            logger.info("Async: delete ("+r.getId()+")...");
            // A failed delete is only logged, so doSomething still commits. The -1 result stops a
            // status being set on the removed entity and stops a re-enqueue.
            sess.delete(r);
        } catch (HibernateException he) {
            logger.warn("HibernateExeption ...", he);
        }
        return -1;
    }
    
    /**
     * Versucht ein Request auf der Warteschlange erneut zu plazieren.
     * @param id Die Request Id (valrito.modell.Request.id), welches enqueued werden sollen. 
     */
    private void reenqueue(long id) {
        logger.debug("reenqueue ...");
        try {
            // Called after doSomething's commit. If the queue rejects the id, a new transaction
            // marks the request with queue id -1 so it is not shown as queued.
            getQueue().add(new Long(id));
        } catch (QueueException qe) {
            Session sess = HibernateUtil.getCurrentSession();
            Transaction tx = sess.beginTransaction();
            boolean error = true;
            try {
                Request r = (Request)sess.get(Request.class, new Long(id));
                // A request removed in the meantime causes a rollback here instead of an update.
                if (r == null) {
                    throw new ObjectNotFoundException(new Long(id), Request.class.toString());
                }
                r.setQueueId(-1);
                tx.commit();
                error = false;
            } catch (HibernateException he) {
                logger.warn("Hibernate Exeption ...", he);
            } catch (Throwable e) {
                logger.warn("Throwable ...", e);
            } finally {
                if (error) {
                    logger.debug("rollback ...");
                    try {
                        if (HibernateUtil.getCurrentSession().getTransaction().isActive()) {
                            HibernateUtil.getCurrentSession().getTransaction().rollback();
                        }
                    } catch (HibernateException he) {
                        logger.warn("Could not rollback transaction.");
                    }
                }
            }
        }
    }
}
