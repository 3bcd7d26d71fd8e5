/*
 * Holds one mail and sends it through JavaMail. send builds SMTP session properties from the given
 * server settings and adds an Authenticator only when a user name is given. It then fills a
 * MimeMessage and hands it to Transport.send. Each call builds its own Session, so the settings
 * may differ from one send to the next.
 */
package ros;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

/**
 * One queued mail (to may hold several comma separated addresses), sent over SMTP with JavaMail.
 */
public class CMail {
	private static final Logger log = Logger.getLogger("CMail");
	public final String to;
	public final String subject;
	public final String text;

	public CMail(String to, String subject, String text) {
		this.to = to;
		this.subject = subject;
		this.text = text;
	}

	/**
	 * Sends the mail; an empty user means no SMTP authentication. Throws on any failure, so a queue stops at it.
	 */
	public boolean send(String server, int port, String from, boolean tls, String user, String pass) throws MessagingException {
		Properties props = new Properties();
		props.put("mail.smtp.host", server);
		props.put("mail.smtp.port", "" + port);
		props.put("mail.smtp.starttls.enable", "" + tls);
		// The connect and read timeouts are both 30 seconds, so a dead server makes the send fail
		// instead of blocking it.
		props.put("mail.smtp.connectiontimeout", "30000");
		props.put("mail.smtp.timeout", "30000");
		Session session;
		if (user != null && !user.isEmpty()) {
			props.put("mail.smtp.auth", "true");
			session = Session.getInstance(props, new Authenticator() {
				@Override
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pass);
				}
			});
		} else {
			session = Session.getInstance(props);
		}
		MimeMessage message = new MimeMessage(session);
		message.setFrom(new InternetAddress(from));
		// InternetAddress.parse splits the comma separated list and throws AddressException on a
		// malformed address, which ends send before anything goes out.
		message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
		message.setSubject(subject);
		message.setSentDate(new Date());
		message.setText(text);
		Transport.send(message);
		log.debug("Mail sent to " + to + " subject " + subject);
		return true;
	}
}
