/*
 * Gathers device facts for the chat login and folds them into one pipe-separated signature string.
 * It checks which listed packages are installed through the PackageManager, and looks for root
 * through packages, su paths and a `which su` call. buildDeviceSignature runs the checks in a
 * fixed order; isRooted writes the rooted field, which the signature embeds later, so the two
 * share state through fields as well as return values. MAC and CPU identifiers are reduced to MD5
 * hex before they go into the string. checkAlerts fetches a JSON alert on a background AsyncTask
 * and stores a new one in preferences, and the class also supplies a static HTML terms text and a
 * login code.
 */
package es.cyrelin.net;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;

import es.cyrelin.R;
import es.cyrelin.settings.AppPreferences;
import es.cyrelin.settings.PreferenceWriter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSecurityChecker {

	/**
	 * Used for package lookups, string resources and preference writes, including from the
	 * background AlertTask, which reads it through the outer instance.
	 */
	Context context;
	/**
	 * The eight status fields below are set only by buildDeviceSignature. Each holds a digit
	 * prefix plus a word (for example "3Fakes" or "3NO"), so every flag stays distinguishable once
	 * they are concatenated.
	 */
	private String fakeAppsStatus;
	private String hackAppsStatus;
	private String ircAppsStatus;
	private String gentechatStatus;
	private String radioChatAppsStatus;
	private String ciudadAppsStatus;
	private String googleServicesStatus;
	private String rootStatus;

	/**
	 * Written by isRooted and then read directly by buildDeviceSignature, which concatenates it as
	 * "true" or "false" into both the hash section and the info section of the signature.
	 */
	private Boolean rooted = false;
	/**
	 * Placeholders kept when the CPU info text has no "name=" or "Serial=" entry. Because these
	 * are fields, a value found by an earlier buildDeviceSignature call stays in place on later
	 * calls that find no match.
	 */
	private String deviceName = "NNull";
	private String serialNumber = "SNull";
	private AppPreferences settings;
	
	/**
	 * The settings wrapper is built once here and supplies the login id, login date and last alert
	 * id to the methods below.
	 */
	public DeviceSecurityChecker(Context context){
		this.context = context;
		this.settings = new AppPreferences(this.context);
	}
	
	/**
	 * Returns the MD5 digest as lowercase hex, two characters per byte, so the result is 32
	 * characters long. The input is encoded with the platform default charset, and an empty string
	 * is returned if the MD5 algorithm is unavailable.
	 */
	public static String md5(String stringSrc){
	    MessageDigest md;
	    String hash = "";
	    try {
	        md = MessageDigest.getInstance("MD5");
	        md.update(stringSrc.getBytes());
	        byte[] bytes = md.digest();
	        StringBuilder sb = new StringBuilder();
	        for(byte b : bytes){
	            // Masking with 0xFF turns the signed byte into 0..255 before conversion. For
	            // example, byte -1 becomes 255, which gives "ff".
	            String s = Integer.toHexString(b & 0xFF);
	            // toHexString drops leading zeros, so single-digit values are padded. For example,
	            // byte 10 gives "a", which becomes "0a"; without the padding the hex string would
	            // shift and no longer be 32 characters.
	            while (s.length() < 2) {
	                s = "0"+s;
	            }
	            sb.append(s);
	        }
	        hash = sb.toString();
	    } catch (NoSuchAlgorithmException e) {
	        e.printStackTrace();
	    }
	    return hash;
	}
	
	/**
	 * Reports whether a package is present by asking the PackageManager for its info. The lookup
	 * throws NameNotFoundException when the package is absent, and only that case turns the result
	 * to false.
	 */
	private boolean isAppInstalled(String pkgName) {
		boolean found = true;
		PackageManager packMgmr = context.getPackageManager();
		try {
			packMgmr.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
		}
		catch (PackageManager.NameNotFoundException e) {
			found = false;
		}
		return found;
	}
	
	/**
	 * Returns a fixed Spanish HTML document with the terms and privacy policy, built from tags
	 * such as h1, h3, b and br, so it needs an HTML-aware view to display as intended. It reads no
	 * state and does no I/O.
	 */
	public static String getTermsText() {
		String texto = "<h1>Términos y Condiciones</h1>" +
				"<h3>1. Aceptación</h3>" +
						"Este es un acuerdo de voluntades, entre <b>Charlanet ©</b> www.charlanet.example, y usted. " +
						"AL UTILIZAR EL SERVICIO, USTED RECONOCE Y ACEPTA  ESTOS TÉRMINOS Y CONDICIONES Y POLÍTICAS DE " +
						"PRIVACIDAD ESTABLECIDOS EN ESTE DOCUMENTO, QUE SE INCORPORAN A ESTE CONTRATO ENTRE USTED Y <b>Charlanet ©</b>. " +
						"Si decide no estar de acuerdo con cualquiera de estos términos , no utilice nuestro Servicio.<br>" +
				"<h3>2. Servicio</h3>" +
						"Estas Condiciones se aplican a todos los usuarios que utilicen el servicio de " +
						"chat proporcionado por <b>Charlanet ©</b>, sin excepción. La información difundida por los usuarios a través de nuestro servicio " +
						"de chat no es  propiedad ni está controlada por <b>Charlanet ©</b>. Tenga en cuenta que <b>Charlanet ©</b> no tiene control sobre esta información, " +
						"no puede censurarla, eliminarla, ni editarla, por lo que <b>Charlanet ©</b> no asume ninguna responsabilidad sobre el contenido de la información " +
						"difundida por los usuarios que utilizan nuestro servicio de chat. Al utilizar nuestro Servicio, usted reconoce y acepta " +
						"expresamente que <b>Charlanet ©</b> no será responsable de ningún daño, reclamo o cualquier otra responsabilidad que surja del " +
						"contenido de cualquier información difundida por los usuarios dentro de nuestro chat público.<br>" +
				"<h3>3. Acceso</h3><b>A).</b> Sujeto al cumplimiento de estos Términos y Condiciones, " +
						"<b>Charlanet ©</b> le otorga a usted permiso para utilizar el servicio de chat, siempre que:<br>"+
						"(I) El uso de nuestras aplicaciones es permitido únicamente para su uso personal, y no se le permite revender o cobrar a " +
						"otros por el uso o acceso al servicio de chat de <b>Charlanet ©</b>, o  cualquier otra forma incompatible con estos Términos y Condiciones;<br>"+
						"(II) No podrá duplicar, transferir, dar acceso, copiar o distribuir ninguna parte de nuestras aplicaciones de chat sin la autorización previa por " +
						"escrito de <b>Charlanet ©</b>;<br>"+
						"(III) No podrá utilizar técnicas de ingeniería inversa para alterar o modificar cualquier parte de las aplicaciones de <b>Charlanet ©</b>.<br>"+
						"<b>B).</b> Con el fin de acceder y utilizar las funciones del Servicio, usted reconoce y acepta expresamente que tendrá que compartir con  " +
						"<b>Charlanet ©</b> su conexión a internet, dirección IP, y  los datos característicos del modelo de su teléfono móvil para poder establecer la conexión entre su dispositivo y nuestro servicio.<br>"+
						"<b>C).</b> Usted se compromete a no utilizar lenguaje que contenga temática racista, política, ofensiva, de armas y drogas, agraviante, difamatoria, sexual o cualquier otra temática que pueda afectar directa o indirectamente la moral de un tercero o el orden público, como tampoco utilizar cualquier apodo que haga apología a las temáticas anunciadas anteriormente.</b><br>"+
						"<b>D).</b> Usted se compromete a no realizar búsquedas con objetivos sexuales, ni búsquedas de menores de edad en nuestros canales de chat. Si usted es " +
						"testigo presencial o casual de un usuario que realice o intente realizar alguna de las búsquedas enunciadas anteriormente, usted queda comprometido a ponerse en " +
						"contacto con <b>Charlanet ©</b> e informar sobre los hechos acontecidos.<br>"+
						"<b>E.</b> Usted se compromete a no recoger, almacenar o distribuir ningún  " +
						"tipo de información pública que este dentro de nuestro servicio, incluyendo información de terceros, de lo contrario usted podría estar cometiendo un delito " +
						"contra la privacidad de un tercero.<br>" +
						"<b>F.</b> Usted se compromete a no realizar cualquier tipo de ofrecimientos o solicitudes relacionadas con dinero, operaciones comerciales o servicios que comprendan " +
						"un beneficio económico.<br>"+
						"<b>G.</b> Usted afirma ser mayor de 18 años y competente para aceptar y comprender el texto de este contrato.<br>"+
						"<b>H.</b> <b>Charlanet ©</b> se reserva el derecho de admisión sobre todos los usuarios que utilicen nuestro servicio." +
				"<h3>4. Derechos de Propiedad Intelectual </h3>El diseño de las " +
						"aplicaciones de <b>Charlanet ©</b>, junto con el texto creado, gráficos, código fuente, y logotipos contenidos, " +
						"son propiedad de <b>Charlanet ©</b>, sujetos derechos de propiedad intelectual, leyes extranjeras y convenciones internacionales." +
						"Usted se compromete a no participar en el uso, copia o distribución de cualquiera de los items enumerados en el párrafo anterior, para cualquier propósito.<br>" +
				"<h3>5. Renuncia de garantía y Limitación de responsabilidad</h3>" +
						"USTED ACEPTA QUE EL USO DEL " +
						"SERVICIO BRINDADO POR <b>Charlanet ©</b> SERÁ BAJO SU PROPIO RIESGO Y RESPONSABILIDAD,  Y EN NINGÚN CASO <b>Charlanet ©</b>, SUS OFICIALES, " +
						"DIRECTORES, EMPLEADOS Y AGENTES, SERÁN RESPONSABLES POR DAÑO DIRECTO, INCIDENTAL, PUNITIVO O INDIRECTO " +
						"Y RECHAZAN CUALQUIER GARANTÍA, EXPRESA O IMPLICADA, EN RELACIÓN CON EL CONTENIDO DEL SERVICIO DE CHAT. " +
						"<b>Charlanet ©</b> NO ASUME NINGUNA RESPONSABILIDAD POR CUALQUIER:<br>" +
						"(A) LESIONES O DAÑOS A LA PROPIEDAD PERSONAL, QUE SEAN TRANSMITIDOS POR CUALQUIER USUARIO Y QUE RESULTEN " +
						"DE SU ACCESO CONSENTIDO A NUESTRO SERVICIO,<br>"+
						"(B) CUALQUIER ERROR U OMISIÓN, PÉRDIDA O DAÑO DE CUALQUIER TIPO DE CONTENIDO PUBLICADO A TRAVÉS DE NUESTRO SERVICIO.<br>"+
						"(C) <b>Charlanet ©</b> NO GARANTIZA, RESPALDA O ASUME RESPONSABILIDAD ALGUNA POR CUALQUIER PRODUCTO, PUBLICIDAD " +
						"O SERVICIO OFRECIDO POR TERCEROS A TRAVÉS DEL SERVICIO DE  CHAT.<br>"+
						"(D) <b>Charlanet ©</b> NO SERÁ PARTE, NI RESPONSABLE  DE LAS TRANSACCIONES Y ACUERDOS ENTRE USTED Y TERCEROS, COMO  LA COMPRA DE UN PRODUCTO O SERVICIO, O " +
						"CUALQUIER TIPO DE INFORMACION QUE USTED LE BRINDE  A UN TERCERO O QUE UN TERCERO LE BRINDE A USTED  A TRAVÉS DE NUESTRO SERVICIO, USTED DEBE USAR SU MEJOR CRITERIO Y TOMAR LAS PRECAUCIONES NECESARIAS " +
						"AL MOMENTO DE BRINDAR INFORMACION PERSONAL A TERCEROS.<br>" +
				"<h3>6. Indemnización</h3>" +
						"Usted acepta defender, indemnizar y mantener indemne a " +
						"<b>Charlanet ©</b>, su empresa matriz, funcionarios, directores, empleados y agentes, de cualquier  reclamo, daños, obligaciones, pérdidas, " +
						"responsabilidades, costos o deuda, y gastos (incluyendo, pero no limitado a los honorarios de abogados) que surjan de:<br>"+
						"(I) su uso y acceso al servicio de <b>Charlanet ©</b><br>"+
						"(II) su violación de cualquier término de estos Términos y Condiciones de Servicio;<br>"+
						"(III) su violación de cualquier derecho de terceros, incluyendo derecho de privacidad; o<br>"+
						"(IV) cualquier reclamo de que uno de sus mensajes enviados dentro del chat causó daños a un tercero.<br>"+
						" Esta defensa y obligación de indemnización sobrevivirá a estos Términos y Condiciones de Servicio.<br>" +
				"<h3>7. Capacidad para aceptar los Términos de Servicio</h3>" +
						"Al utilizar este servicio usted afirma que es mayor de 18 años de edad y que es plenamente capaz y competente para comprender las condiciones, " +
						"obligaciones, afirmaciones, declaraciones y garantías establecidas en estos Términos y Condiciones, y de aceptar y cumplir con estos Términos y Condiciones de Servicio. " +
						"El Servicio de <b>Charlanet ©</b> no está destinado a  menores de 18 años. Si usted es menor de 18 años de edad, usted no está autorizado a utilizar el Servicio de <b>Charlanet ©</b>.<br>" +
				"<h3>8. Asignación</h3>" +
						"Estos Términos y Condiciones de Servicio, derechos y obligaciones otorgados en este documento, " +
						"no podrán ser transferidos o cedidos por usted  a otros.<br>" +
				"<h2>Política  de privacidad</h2>" +
						"<b>Charlanet ©</b> ofrece esta Política de Privacidad para ayudarle a tomar una decisión informada sobre si se debe utilizar o no nuestro servicio." +
						"Esta política de privacidad solo se aplica a las aplicaciones android que <b>Charlanet ©</b> posee o controla.<br>" +
				"<h3>La información que <b>Charlanet ©</b> RECOPILA</h3><b>Charlanet ©</b> puede recopilar s" +
						"ólo la siguiente información de " +
						"su dispositivo móvil: información de las caracteristicas básicas del modelo de su dispositivo móvil y dirección IP, que es utilizada para realizar una conexión a nuestro servicio de chat.<br>" +
				"<h3>La información que <b>Charlanet ©</b> NO RECOPILA</h3><b>Charlanet ©" +
						"</b> no recopila nombres, direcciones u otra información personal y privada de sus usuarios. " +
						"Cuando usted usa nuestro servicio, <b>Charlanet ©</b> puede o no registrar " +
						"la información que es publicada de manera publica en las salas de chat. " +
						"La información que usted proporciona en una conversación privada con un tercero " +
						"NUNCA sera recopilada, moderada, ni vista por <b>Charlanet ©</b>, ni por nadie " +
						"mas que usted y el tercero con el cual intercambia información, por lo que <b>Charlanet ©</b> " +
						"no sera responsable de sus actividades privadas con terceros.<br>" +
				"<h3>Nuestro compromiso con la intrusión publicitaria</h3><b>Charlanet ©</b> se compromete a NUNCA " +
						"integrar publicidad cuando usted este conectado a nuestro chat.En caso de integrar publicidad a nuestros productos, " +
						"la publicidad será integrada antes o despu" +
						"és de su conexión a nuestro chat. No estamos a favor de la publicidad intrusiva.<br>" +
				"<h3>Nuestro compromiso con la privacidad de los menores</h3><br>" +
						"Proteger la privacidad de los menores es especialmente importante para <b>Charlanet ©</b>. Por esta razón, ninguna parte " +
						"del Servicio de <b>Charlanet ©</b> se dirige o pretende ser utilizada por personas menores de 18 años. Si usted es menor " +
						"de 18 años de edad, entonces por favor no utilice nuestro servicio. <br>" +
				"<h3>Los cambios y actualizaciones a este documento.</h3><br>" +
						"Esta documento  podrá ser modificado  periódicamente y esto se refleja en la " +
						"fecha de actualización. Vuelva a visitar esta página para estar al tanto de cualquier " +
						"cambio. El uso continuado por el usuario del Servicio de <b>Charlanet ©</b>  significará " +
						"la " +
						"aceptación de nuestra Política de Privacidad, Términos y Condiciones y de cualquier futura enmienda o modificación en los mismos.<br>" +
				"<br><i>Fecha de la última actualización: 13 de Abril de 2018.</i>";
		// The text is returned unchanged on every call; nothing is substituted into it.
		return texto;
	}
	
	/**
	 * Each lookup is stored in its own local before the final OR. Every package query therefore
	 * runs even when an earlier one already matched, and the method returns true if any listed
	 * package is installed.
	 */
	public boolean hasSpoofingApps(){
		boolean hasXPrivacy = isAppInstalled("biz.bokhorst.xprivacy.installer");
    	boolean hasXPrivacyLic = isAppInstalled("biz.bokhorst.xprivacy.license");
    	boolean hasAppPerms = isAppInstalled("com.findsdk.apppermission");
    	boolean hasXPrivacyCore = isAppInstalled("biz.bokhorst.xprivacy");
    	boolean hasChanger1 = isAppInstalled("com.vivek.imeichanger");
    	boolean hasChanger2 = isAppInstalled("com.vinny.imeitoolkitfree");
    	boolean hasChanger3 = isAppInstalled("com.servtified.imei_unlocker");
    	boolean hasChanger4 = isAppInstalled("com.themonsterit.EngineerStarter");
    	boolean hasChanger5 = isAppInstalled("me.andromo.dev260931.app289612");
    	boolean hasChanger6 = isAppInstalled("com.rdata.imei.tools");
    	boolean hasChanger7 = isAppInstalled("com.evozi.deviceid");
    	boolean hasChanger8 = isAppInstalled("com.edydev.imei");
    	boolean hasChanger9 = isAppInstalled("com.cryptotel.chamelephon");
    	boolean hasIrcLite = isAppInstalled("com.hanhuy.android.irc.lite");
    	boolean hasChanger10 = isAppInstalled("com.liamw.root.androididchanger");
    	boolean hasChanger11 = isAppInstalled("tubiapp.com.deviceidchanger");
    	boolean hasChanger12 = isAppInstalled("com.vivek.imeichangerpro");
    	boolean hasChanger13 = isAppInstalled("de.robv");
    	boolean hasChanger14 = isAppInstalled("de.robv.android.xposed");
    	boolean hasChanger15 = isAppInstalled("de.robv.android.xposed.installer");
    	boolean hasChanger16 = isAppInstalled("com.ceco");
    	boolean hasChanger17 = isAppInstalled("com.ceco.gm2.gravitybox");
    	boolean hasChanger18 = isAppInstalled("com.ceco.kitkat.gravitybox");
    	boolean hasChanger19 = isAppInstalled("eu.donkeyguard");
    	boolean hasChanger20 = isAppInstalled("biz.bokhorst.xprivacy.installer");
    	boolean hasChanger21 = isAppInstalled("biz.bokhorst");
    	boolean hasChanger22 = isAppInstalled("com.vivek.imeichanger");
    	boolean hasChanger23 = isAppInstalled("com.magic.imeichanger");
    	boolean hasChanger24 = isAppInstalled("ind.fem.black.xposed.mods");
    	boolean hasChanger25 = isAppInstalled("ind.fem");
    	boolean hasChanger26 = isAppInstalled("eu.donkeyguard");
    	boolean hasChanger27 = isAppInstalled("org.numixproject.hermes");
		// The final OR only combines values that were already computed, so its order does not
		// change how many PackageManager calls are made.
		return (hasXPrivacy || hasXPrivacyLic || hasXPrivacyCore || hasAppPerms || 
				hasChanger1 || hasChanger2 || hasChanger3 || hasChanger4 || 
				hasChanger5 || hasChanger6 || hasChanger7 || hasChanger8 || 
				hasChanger9 || hasIrcLite || hasChanger10 || hasChanger11 || 
				hasChanger12 || hasChanger13 || hasChanger14 || hasChanger15 || 
				hasChanger16 || hasChanger17 || hasChanger18 || hasChanger19 || 
				hasChanger20 || hasChanger21 || hasChanger22 || hasChanger23 || 
				hasChanger24 || hasChanger25 || hasChanger26 || hasChanger27);
	}
	
	/**
	 * Returns true if any of the seven listed IRC client packages is installed. All seven lookups
	 * run before they are combined.
	 */
	public boolean hasIrcApps(){
		boolean hasAndroirc = isAppInstalled("com.androirc");
    	boolean hasAndchat = isAppInstalled("net.andchat");
    	boolean hasLightIrc = isAppInstalled("com.fusionx.lightirc");
    	boolean hasSimpleirc = isAppInstalled("com.simpleirc");
    	boolean hasYaaic = isAppInstalled("org.yaaic");
    	boolean hasFirc = isAppInstalled("com.epicwindmill.fIRC");
    	boolean hasTapChat = isAppInstalled("com.tapchatapp.android");
		return (hasAndroirc || hasAndchat || hasLightIrc || hasSimpleirc || 
				hasYaaic || hasFirc || hasTapChat);
	}
	
	/**
	 * Returns true if any of the seven listed packages in this family is installed. As in the
	 * other checks, every query runs first and then the booleans are ORed.
	 */
	public boolean hasCiudadApps(){
		boolean hasChatLes = isAppInstalled("com.chatciudad.les");
    	boolean hasChatLp = isAppInstalled("com.chatciudad.lp");
        boolean hasChatCiudad = isAppInstalled("com.chatciudad");
        boolean hasChatSc = isAppInstalled("com.chatciudad.sc");
        boolean hasChatMx = isAppInstalled("com.chatciudad.mx");    
        boolean hasChatLat = isAppInstalled("com.chatciudad.lat");
        boolean hasChatEs = isAppInstalled("com.chatciudad.es");
		return (hasChatLes || hasChatLp || hasChatCiudad || hasChatSc || 
				hasChatMx || hasChatLat || hasChatEs);
	}
	
	/**
	 * Checks a single package. buildDeviceSignature reports its result under the "4" flag,
	 * separately from the broader list in hasFakeChatApps.
	 */
	public boolean hasGentechatApp(){
		boolean hasGentechat = isAppInstalled("org.gentechats");
		return hasGentechat;
	}
	
	/**
	 * Returns true if any listed chat package is installed. Every query runs before the OR, so the
	 * cost grows with the length of the list whether or not a match is found early.
	 */
	public boolean hasFakeChatApps(){
		boolean hasChatSit = isAppInstalled("es.chatsitio");
        boolean hasChatSan = isAppInstalled("es.santiago");
        boolean hasElChatea = isAppInstalled("es.elchatea");
        boolean hasPuqChat = isAppInstalled("es.puntachi");
        boolean hasChatStats = isAppInstalled("es.trivias");
        boolean hasPuntaChi = isAppInstalled("com.puntachi");
        boolean hasPuntaChiq = isAppInstalled("puq.puntachi");
        boolean hasGenteOrig = isAppInstalled("irc.gentehispana.net");
        boolean hasGenteCA = isAppInstalled("espana.gentehispana.net");
        boolean hasGenteCach = isAppInstalled("irc.chachipen.net");
        boolean hasChatFree = isAppInstalled("net.chatsfree");
        boolean hasChatWeb = isAppInstalled("es.antweb.chat");
        boolean hasChatApp1 = isAppInstalled("es.chatapp");
        boolean hasChatWwww = isAppInstalled("com.wChatWebsito");
        boolean hasSWww = isAppInstalled("red.socialwhatsito3");
        boolean hasFMPlayer = isAppInstalled("radio.onlinefm");
        boolean hasCrazyChat = isAppInstalled("crazychatfm.apliplb");
        boolean hasComWWww = isAppInstalled("com.wChatWhatsito");
        boolean hasComWWWw1 = isAppInstalled("com.wChatCrazychat");
        boolean hasLriiwww = isAppInstalled("com.ipw.chatlatinorinconsocial");
        boolean hasComApp = isAppInstalled("app63810.websiniamos");
        boolean hasComWChat = isAppInstalled("com.welchatlatino");
        boolean hasLatinChat1 = isAppInstalled("latinchatonline.chatespana");
        boolean hasEuropChat1 = isAppInstalled("latinchatonline.europechat");
        boolean hasGenteCA1 = isAppInstalled("espana.gentehispana.net");
        boolean hasGenteOrig1 = isAppInstalled("irc.gentehispana.net");
        boolean hasGenteCach1 = isAppInstalled("irc.chachipen.net");
        // This package is also tested alone by hasGentechatApp, so having it installed sets both
        // the "3" and the "4" flags in the signature.
        boolean hasGentechat = isAppInstalled("org.gentechats");
        boolean hasChatApp2 = isAppInstalled("es.chatapp");
        boolean hasChatJunto1 = isAppInstalled("es.chatlatinos");
        boolean hasCHatLatino1 = isAppInstalled("com.wChatlatino_3764851");
        boolean hasLatinChat2 = isAppInstalled("latinchat.appoficial");
        boolean hasLatinHisp = isAppInstalled("latinchatapp.chatonlinehispano");
        boolean hasLatinChat3 = isAppInstalled("latinchatapp.chatargentina");
        boolean hasLatinChat4 = isAppInstalled("latinchatonline.lovechatamor");
        boolean hasLatinChat5 = isAppInstalled("latinchatapp.chatfortinder");
        boolean hasLatinChat6 = isAppInstalled("latinchatonline.europechat");
        boolean hasLatinChat7 = isAppInstalled("latinchatapp.unitedstateschat");
        boolean hasElChatApp = isAppInstalled("com.mobincube.android.sc_GBUPM");
		return (hasChatSit || hasChatSan || hasElChatea || hasPuqChat || 
				hasChatStats || hasPuntaChi || hasPuntaChiq || hasGenteOrig || 
				hasGenteCA || hasGenteCach || hasChatFree || hasChatWeb || 
				hasChatApp1 || hasChatWwww || hasSWww || hasFMPlayer || 
				hasCrazyChat || hasComWWww || hasComWWWw1 || hasLriiwww || 
				hasComApp || hasComWChat || hasLatinChat1 || hasEuropChat1 || 
				hasGenteCA1 || hasGenteOrig1 || hasGenteCach1 || hasGentechat || 
				hasChatApp2 || hasChatJunto1 || hasCHatLatino1 || hasLatinChat2 || 
				hasLatinHisp || hasLatinChat3 || hasLatinChat4 || hasLatinChat5 || 
				hasLatinChat6 || hasLatinChat7 || hasElChatApp);
	}
	
	/**
	 * Returns true if any of the listed radio-chat packages is installed. buildDeviceSignature
	 * reports the result under the "5" flag.
	 */
	public boolean hasRadioChatApps(){
        boolean hasRadioChat1 = isAppInstalled("radio.fm19");
        boolean hasRadioChat2 = isAppInstalled("chat.adulto");
        boolean hasRadioChat3 = isAppInstalled("chat.latino47");
        boolean hasRadioChat4 = isAppInstalled("chat.puertoricoradio");
        boolean hasRadioChat5 = isAppInstalled("chat.mexico14");
        boolean hasRadioChat6 = isAppInstalled("com.andromo.dev658380.app648075");
        boolean hasRadioChat7 = isAppInstalled("chat.latino48");
        boolean hasRadioChat8 = isAppInstalled("chat.dominicano8");
        boolean hasRadioChat9 = isAppInstalled("chat.latinousa");
        boolean hasRadioChat10 = isAppInstalled("chat.latino45");
        boolean hasRadioChat11 = isAppInstalled("latinchat.aiml");
        boolean hasRadioChat12 = isAppInstalled("com.wSolochicas_4952862");
        boolean hasRadioChat13 = isAppInstalled("chat.colombia6");
        boolean hasRadioChat14 = isAppInstalled("chat.panama2");
        boolean hasRadioChat15 = isAppInstalled("chat.venezuelaradio");
        boolean hasRadioChat16 = isAppInstalled("solo.chicas");
        boolean hasRadioChat17 = isAppInstalled("radio.fm20");
        boolean hasRadioChat18 = isAppInstalled("com.wChatMexico_4951774");
        boolean hasRadioChat19 = isAppInstalled("es.chat");
        boolean hasRadioChat20 = isAppInstalled("es.colom");
        boolean hasRadioChat21 = isAppInstalled("com.wChateappcolombia_4905922");
        boolean hasRadioChat22 = isAppInstalled("chateappirc.aplifyc");
        boolean hasRadioChat23 = isAppInstalled("appinventor.ai_catrachochat.CHAT_LATINO");
        boolean hasRadioChat24 = isAppInstalled("chat.paraguay4");
        boolean hasRadioChat25 = isAppInstalled("es.colom");
        boolean hasRadioChat26 = isAppInstalled("com.wChateappcolombia_4905922");
        boolean hasRadioChat27 = isAppInstalled("chateappirc.aplifyc");
        boolean hasRadioChat28 = isAppInstalled("es.chat");
		return (hasRadioChat1 || hasRadioChat2 || hasRadioChat3 || hasRadioChat4 || 
				hasRadioChat5 || hasRadioChat6 || hasRadioChat7 || hasRadioChat8 || 
				hasRadioChat9 || hasRadioChat10 || hasRadioChat11 || hasRadioChat12 || 
				hasRadioChat13 || hasRadioChat14 || hasRadioChat15 || hasRadioChat16 || 
				hasRadioChat17 || hasRadioChat18 || hasRadioChat19 || hasRadioChat20 || 
				hasRadioChat21 || hasRadioChat22 || hasRadioChat23 || hasRadioChat24 || 
				hasRadioChat25 || hasRadioChat26 || hasRadioChat27 || hasRadioChat28);
	}
	
	/**
	 * Tests only whether the Google Play services package exists; it does not check the package's
	 * version or whether it is enabled.
	 */
	public boolean hasGoogleServices(){
		boolean hasGMS = isAppInstalled("com.google.android.gms");
		return hasGMS;
	}
	
	/**
	 * Decides root in two stages: first known root-management packages, then su binaries on disk
	 * and on the PATH. The result is stored in the rooted field as well as returned, because
	 * buildDeviceSignature reads that field afterwards.
	 */
	public boolean isRooted() {

        boolean root1 = isAppInstalled("com.noshufou.android.su");
        boolean root2 = isAppInstalled("eu.chainfire.supersu");
        boolean root3 = isAppInstalled("com.koushikdutta.rommanager");
        boolean root4 = isAppInstalled("com.noshufou.android.su.elite");
        boolean root5 = isAppInstalled("stericson.busybox");
        boolean root6 = isAppInstalled("com.yellowes.su");

        // A match on any of these packages skips the filesystem and process checks entirely.
        if (root1 || root2 || root3 || root4 || root5 || root6) {
            rooted = true;
        } else {
	        // Candidate su locations. The loop stops at the first path that exists, with rooted
	        // set to true.
	        String[] paths = { "/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su",
	                "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
	        // A missing path does not leave rooted unchanged: each miss runs `which su` and
	        // overwrites rooted with that run's outcome. When no path exists, the value from the
	        // last `which` run is the result.
	        for (String path : paths) {
	            if (new File(path).exists()) {
	                 rooted = true;
	                 break;
	            } else {
	            	Process process = null;
	                try {
	                    // Runs which by absolute path; any output line means it found an su binary
	                    // on the PATH.
	                    process = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
	                    BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
	                    if (in.readLine() != null) {
	                        rooted = true;
	                    } else {
	                    	rooted = false;
	                    }
	                } catch (Throwable t) {
	                    rooted = false;
	                } finally {
	                    // Destroying the process in finally frees it whether the read succeeded or
	                    // threw.
	                    if (process != null)
	                        process.destroy();
	                }
	            }
	
	        }
        }
		
		// Returns the field, so a caller of isRooted and a later read of rooted see the same
		// value.
		return rooted;
	}

	
	/**
	 * Builds the signature sent at login as a pipe-separated string. Its parts are: "xxxxxxxx-"
	 * plus the login id, "zzzzzzzz-" plus a MAC hash, then the CPU hash, the rooted value, "END",
	 * the stripped build time, the model and "END", then the login name resource between dashes,
	 * the alphanumeric info block, and finally the stripped login date.
	 */
	public String buildDeviceSignature(){
		
    	// The status checks run in a fixed order. isRooted must run before the string assembly
    	// below because it updates the rooted field that fullData and info embed.
    	if(hasSpoofingApps()){
    		hackAppsStatus = "1Hack";
    	}else{
    		hackAppsStatus = "1NO";
    	}
    	if(hasIrcApps()){
    		ircAppsStatus = "2IRC";
    	}else{
    		ircAppsStatus = "2NO";
    	}
    	if(hasFakeChatApps()){
    		fakeAppsStatus = "3Fakes";
    	}else{
    		fakeAppsStatus = "3NO";
    	}
    	if(hasGentechatApp()){
    		gentechatStatus = "4Gente";
    	}else{
    		gentechatStatus = "4NO";
    	}
    	if(hasRadioChatApps()){
    		radioChatAppsStatus = "5ADONIS";
    	}else{
    		radioChatAppsStatus = "5NO";
    	}
    	if(hasCiudadApps()){
    		ciudadAppsStatus = "6CIU";
    	}else{
    		ciudadAppsStatus = "6NO";
    	}
    	if(hasGoogleServices()){
    		googleServicesStatus = "7SI";
    	}else{
    		googleServicesStatus = "7NO";
    	}
    	if(isRooted()){
    		rootStatus = "8SI";
    	}else{
    		rootStatus = "8NO";
    	}
        String loginId = settings.getLoginId();
        String appDate = settings.getLoginDate();
        String android = Build.VERSION.RELEASE;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        // Build.TIME is in epoch milliseconds. Joda's DateTime.toString renders it in ISO 8601
        // form with an offset, and the separators are stripped further down.
        String buildDate = new DateTime(Build.TIME).toString();
        // CpuInfo and NetworkAddress are used through toString and getAddress only. The code below
        // needs both results to be non-null strings.
        String cpuInfoStr = CpuInfo.readCpuInfo().toString();
        String WIFIMAC = NetworkAddress.getAddress("wlan0");
        String ETHMAC = NetworkAddress.getAddress("eth0");
        // Each "name=" occurrence overwrites deviceName, so the last occurrence wins. The value
        // runs from after the 5-character key to the next ", ". For example, for "...name=abc,
        // ..." deviceName becomes "abc". The code needs a ", " after each match; without one,
        // indexOf returns -1 and substring throws.
        Matcher m1 = Pattern.compile( "name=" ).matcher( cpuInfoStr );
        while ( m1.find() ) {
        	String adjusted = cpuInfoStr.substring(m1.start());
        	deviceName = adjusted.substring(5, adjusted.indexOf(", "));
        }
        // Same extraction as for the name, but skipping the 7 characters of "Serial=". For
        // example, "Serial=00ab, " yields "00ab".
        Matcher m2 = Pattern.compile( "Serial=" ).matcher( cpuInfoStr );
        while ( m2.find() ) {
        	String adjusted = cpuInfoStr.substring(m2.start());
        	serialNumber = adjusted.substring(7, adjusted.indexOf(", "));
        }
        	
        // Empty model, manufacturer and MAC values are replaced with distinct placeholders, so an
        // empty field still leaves a readable marker in the hashed input and in the info block.
        if (model.isEmpty()){
        	model = "MONull";
        }
        if (model.equals("")){
        	model = "MONull";
        }
        if (manufacturer.isEmpty()){
        	manufacturer = "MANull";
        }
        if (manufacturer.equals("")){
        	manufacturer = "MANull";
        }
        if (WIFIMAC.isEmpty()){
        	WIFIMAC = "WLNull";
        }
        if (WIFIMAC.equals("")){
        	WIFIMAC = "WLNull";
        }
        if (ETHMAC.isEmpty()){
        	ETHMAC = "ETNull";
        }
        if (ETHMAC.equals("")){
        	ETHMAC = "ETNull";
        }
    	// Hashes the two MACs with separators removed plus the model. The model has not been
    	// stripped yet at this point, so its spaces and punctuation affect the hash. For example,
    	// "aa:bb:cc:dd:ee:ff" contributes "aabbccddeeff".
    	String hashMAC = md5(WIFIMAC.replaceAll("[^a-zA-Z0-9]", "")+ETHMAC.replaceAll("[^a-zA-Z0-9]", "")+model).replaceAll("[^a-zA-Z0-9]", "");
    	// Removes every non-alphanumeric character from the ISO timestamp. Dashes, colons, dots
    	// and the offset sign drop out, leaving digits and the "T".
    	String stringDate = buildDate.replaceAll("[^a-zA-Z0-9]", "");
    	// The CPU hash combines the parsed name and serial, or the "NNull"/"SNull" placeholders
    	// when the CPU info text had no match.
    	String hashCPU = md5(deviceName+serialNumber);
    	// The model is stripped only after hashMAC is computed. From here on, the stripped form is
    	// what goes into fullData and info.
    	model = model.replaceAll("[^a-zA-Z0-9]", "");
    	// The literal " | " separators split the signature into fields, which is why each embedded
    	// value is stripped to alphanumerics: none of them can introduce a stray pipe or space.
    	String fullData = "xxxxxxxx-"+loginId+" | zzzzzzzz-"+hashMAC+" | "+hashCPU+rooted+"END"+stringDate+model+"END | -" +
    			(context.getResources().getString(R.string.name_login)) + "- | ";
		// Concatenates the OS release, device data, "root" plus the rooted value, and the eight
		// status flags in check order. For example, release "8.1.0" with every flag negative gives
		// "810...rootfalse1NO2NO3NO4NO5NO6NO7NO8NO" once stripped.
		String info = android+manufacturer+model+"root"+rooted+hackAppsStatus+ircAppsStatus+fakeAppsStatus+gentechatStatus+
				radioChatAppsStatus+ciudadAppsStatus+googleServicesStatus+rootStatus;
		info = info.replaceAll("[^a-zA-Z0-9]", "");//Eliminar los espacios y mantener solo alfanumericos
		// The login date is appended as the last field, with its separators removed just like the
		// build time.
		fullData = fullData+info+" | "+appDate.replaceAll("[^a-zA-Z0-9]", "");
    	
    	return fullData;
	}
	
	/**
	 * Prefixes the code_login string resource to the stored login id. When no id is stored (an
	 * empty string), a fixed suffix is used instead, so the result always begins with the resource
	 * text.
	 */
	public String getLoginCode(){
		String result;
		String loginCode = settings.getLoginId();
		if(!loginCode.equals("")) {
			result = (context.getResources().getString(R.string.code_login)) + loginCode;
		}else{
			result = (context.getResources().getString(R.string.code_login)) + "2018";
		}
		return result;
	}
	
	/**
	 * Starts the alert fetch and returns at once. Callers see its effect only later, through the
	 * preference values written in the background.
	 */
	public void checkAlerts(){
		new AlertTask().execute();
	}
	
	
	/**
	 * Being an inner class, the task holds a reference to the outer checker and therefore to its
	 * Context for as long as it runs; the lint annotation silences the warning about that.
	 */
	@SuppressLint("StaticFieldLeak")
	private class AlertTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... params) {
			HttpFetcher hF = new HttpFetcher();

		    String jsonUrl = "https://www.charlanet.example/mobile/alert.php";

		    String jsonStr = hF.get(jsonUrl);

			// A null body from the fetcher skips parsing entirely, so a failed request leaves the
			// preferences untouched.
			if (jsonStr != null) {
				try {
					JSONObject jsonObj = new JSONObject(jsonStr);

					// getInt and getString throw JSONException when a key is missing or a value
					// has the wrong type; the catch below drops such responses silently.
					int sId = jsonObj.getInt("ID");
					int sStatus = jsonObj.getInt("STATUS");
					String sMessage = jsonObj.getString("MENSAJE");

					// The last seen alert id comes from settings. The new alert is written only
					// when its ID differs from this value.
					int lastWarn = settings.getJsonLast();

					// Saves only when STATUS is 1, the message is non-empty and the ID differs
					// from the stored one. For example, with 7 stored, an incoming ID 8 with
					// STATUS 1 is saved, while a STATUS 0 response or a repeat of ID 7 is skipped.
					if(sStatus == 1 && !sMessage.isEmpty() && lastWarn != sId){
						PreferenceWriter editor = new PreferenceWriter();
						//Guardando el ID
						editor.put(context, context.getString(R.string.key_json_id), sId);
						//Guardando el MENSAJE
						editor.put(context, context.getString(R.string.key_json_message), sMessage);
					}
				} catch (final JSONException e) {
					//Cogiendo excepción al leer desde Internet.
				}
			}
			                        
			// AsyncTask<Void, Void, Void> requires a return value, and null is the only Void
			// value.
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}

	}
}
