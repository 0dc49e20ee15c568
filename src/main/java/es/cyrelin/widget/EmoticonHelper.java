/*
 * Turns plain chat text into a SpannableString whose emoticon codes are covered by image spans. A
 * static table maps each text code to a drawable resource id, and it is filled lazily the first
 * time applyEmoticons or getEmoticonResources finds it empty. applyEmoticons builds one regular
 * expression that alternates over every quoted code and scans the text left to right. For each
 * match it loads the drawable through loadDrawable and wraps it in an EmoticonSpan over the
 * matched range. The class is abstract and has only static members, so it is used without
 * instances.
 */
package es.cyrelin.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;

import es.cyrelin.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *    Utility code for showing emoticons.
 */
public abstract class EmoticonHelper {

    //Map that says which emoticons that map to which resource:
    private static final HashMap<String, Integer> emoticonResources = new HashMap<String, Integer>();

    /**
     * Loads the drawable in the way the running platform allows: the two-argument getDrawable
     * applies the context's theme and exists only from Lollipop on, so older devices fall back to
     * the one-argument form, whose deprecation warning the annotation silences.
     */
    @SuppressWarnings("deprecation")
    private static Drawable loadDrawable(Context context, int resId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return context.getResources().getDrawable(resId, context.getTheme());
        }
        else {
            return context.getResources().getDrawable(resId);
        }
    }


    /**
     *    Returns a SpannableStrings that has the emoticons applied
     */
    public static SpannableString applyEmoticons(String text, Context context)
    {
        // Lazy registration: the first call finds the table empty and fills it, and later calls
        // skip this. Registration is what keeps the table non-empty, so the pattern built below
        // has at least one alternative.
        if (emoticonResources.size() == 0) {
            registerEmoticons();
        }
        // Takes a snapshot of the keys as an array; a HashMap's iteration order is unspecified, so
        // the order of alternatives in the pattern is unspecified too.
        String[] emoticons = emoticonResources.keySet().toArray(new String[emoticonResources.size()]);
        // emoticons.length * 3 is only an initial capacity guess; the builder grows as quoted
        // codes are appended.
        StringBuilder sb = new StringBuilder(emoticons.length * 3);
        sb.append('(');
        // Each code is wrapped with Pattern.quote, so characters such as '(', ')', '?', '|', '.',
        // '*' and '$' in codes like "(?)", ":|" or ":$" match themselves instead of acting as
        // regex syntax.
        for (String emoticon : emoticons) {
            sb.append(Pattern.quote(emoticon))
              .append('|');
        }
        // Overwrites the trailing '|' left by the loop with the closing ')'. With just the codes
        // ":)" and ":(" the builder holds (\Q:)\E|\Q:(\E| and this step turns it into
        // (\Q:)\E|\Q:(\E).
        sb.replace(sb.length() - 1, sb.length(), ")");
        // The SpannableString has the same characters as text, so offsets the matcher finds in
        // text index it directly.
        SpannableString emojified = new SpannableString(text);

        // The pattern is compiled on every call and without flags, so matching is case-sensitive:
        // "xd" matches but "XD" does not, and ":D" differs from ":d". There are no word
        // boundaries, so a code also matches inside a longer word.
        Pattern pEmoticon = Pattern.compile(sb.toString());
        Matcher matcher = pEmoticon.matcher(text);
        // find() moves left to right and never reuses consumed characters, so overlapping codes
        // are not both spanned. In ":(a)" the code ":(" is found at index 0 and the scan resumes
        // at index 2; "a)" contains no code, so "(a)" gets no span.
        while (matcher.find()) {
            // matcher.group() is exactly one of the quoted keys, so the lookup finds an id. Each
            // match loads its own Drawable, so a code repeated three times gives three separate
            // spans and three loads. SPAN_EXCLUSIVE_INCLUSIVE extends a span over text later
            // inserted right at its end, but not at its start.
            emojified.setSpan(new EmoticonSpan(loadDrawable(context, emoticonResources.get(matcher.group()))),
                            matcher.start(),
                            matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        }
        return emojified;
    }


    /**
     *    Returns the map of emoticons, registering them first if needed
     */
    static HashMap<String, Integer> getEmoticonResources()
    {
        // Same lazy fill as in applyEmoticons, so callers of this accessor see the full table even
        // if no text has been emojified yet.
        if (emoticonResources.size() == 0) {
            registerEmoticons();
        }
        // Returns the shared static map itself, not a copy, so any change a caller makes also
        // alters what later applyEmoticons calls match.
        return emoticonResources;
    }


    /**
     *    Registers all the emoticons (mapping emoticon->resource)
     */
    private static void registerEmoticons()
    {
        // normales
        emoticonResources.put(":)", R.drawable.ssmile);
        // Keys are the exact, case-sensitive strings matched in text, and values are drawable ids.
        // Several keys share one drawable (":@" and "(protesta)" both use R.drawable.senfado), so
        // the table cannot be turned into a one-to-one map from drawable back to code.
        emoticonResources.put(":(", R.drawable.striste);
        emoticonResources.put(":o", R.drawable.ssorpresa);
        emoticonResources.put(":p", R.drawable.slengua);
        emoticonResources.put(":D", R.drawable.ssonrisa);
        // Codes without brackets such as "xd" match anywhere, so a word containing those letters,
        // like "fixdate", gets a span over "xd".
        emoticonResources.put("xd", R.drawable.ssonrisa2);
        emoticonResources.put(":|", R.drawable.sneutral);
        emoticonResources.put(":X", R.drawable.sneutral2);
        emoticonResources.put(":s", R.drawable.sconfundido);
        // Because the key is quoted, the dots in "x.x" match only literal dots, not any character.
        emoticonResources.put("x.x", R.drawable.sdazed);
        emoticonResources.put(";)", R.drawable.sguino);
        // Codes that start with '(' end in ')' and contain no other ')', so none is a prefix of
        // another, and the order of alternatives cannot change which of them matches at a given
        // position.
        emoticonResources.put("(8)", R.drawable.scool);
        emoticonResources.put(";(", R.drawable.sllora);
        emoticonResources.put(":@", R.drawable.senfado);
        emoticonResources.put("(6)", R.drawable.sdiablo);
        emoticonResources.put("(a)", R.drawable.sangel);
        emoticonResources.put(":$", R.drawable.sverguenza);
        emoticonResources.put("(k)", R.drawable.sbeso);
        emoticonResources.put(":*", R.drawable.sbeso2);
        emoticonResources.put(":v", R.drawable.spacman);
        
        //estados de animo
        emoticonResources.put("(mmm)", R.drawable.sduda);
        emoticonResources.put("(enamorado)", R.drawable.senamorado);
        emoticonResources.put("(arrogante)", R.drawable.sarrogante);
        emoticonResources.put("(ira)", R.drawable.sira);
        emoticonResources.put("(nervios)", R.drawable.snervios);
        emoticonResources.put("(jaja)", R.drawable.srisa);
        emoticonResources.put("(juju)", R.drawable.srisa2);
        emoticonResources.put("(jiji)", R.drawable.srisita);
        emoticonResources.put("(jeje)", R.drawable.srisita2);
        emoticonResources.put("(protesta)", R.drawable.senfado);
        emoticonResources.put("(miedo)", R.drawable.smiedo);
        emoticonResources.put("(sueno)", R.drawable.ssueno);
        emoticonResources.put("(cansado)", R.drawable.scansado);
        emoticonResources.put("(presumir)", R.drawable.spresumir);
        emoticonResources.put("(presumida)", R.drawable.spresumir);
        emoticonResources.put("(apenado)", R.drawable.sapenado);
        emoticonResources.put("(nerd)", R.drawable.snerd);
        emoticonResources.put("(asco)", R.drawable.sasco);
        emoticonResources.put("(tonto)", R.drawable.stonto);
        emoticonResources.put("(golpeado)", R.drawable.sgolpeado);
        emoticonResources.put("(aplauso)", R.drawable.saplauso);
        
        // personas
        emoticonResources.put("(terrorista)", R.drawable.sdiablo);
        // "(soldado)", "(pirata)", "(cowboy)" and "(policia)" all resolve to R.drawable.spolicia,
        // so they render identically.
        emoticonResources.put("(soldado)", R.drawable.spolicia);
        emoticonResources.put("(bailar)", R.drawable.sbailar);
        emoticonResources.put("(pirata)", R.drawable.spolicia);
        emoticonResources.put("(borracho)", R.drawable.sborracho);
        emoticonResources.put("(hambre)", R.drawable.shambre);
        emoticonResources.put("(cowboy)", R.drawable.spolicia);
        
        // sensoriales
        emoticonResources.put("(mudo)", R.drawable.smudo);
        emoticonResources.put("(colgado)", R.drawable.scolgado);
        emoticonResources.put("(baba)", R.drawable.sbaba);
        emoticonResources.put("(nose)", R.drawable.snose);
        emoticonResources.put("(rezando)", R.drawable.srezando);
        emoticonResources.put("(escondido)", R.drawable.sescondido);
        emoticonResources.put("(lagrimas)", R.drawable.slagrimas);
        emoticonResources.put("(sarcastico)", R.drawable.ssarcastico);
        emoticonResources.put("(conforme)", R.drawable.sconforme);
        emoticonResources.put("(pisado)", R.drawable.sgolpeado);
        emoticonResources.put("(distraido)", R.drawable.sdistraido);
        emoticonResources.put("(broma)", R.drawable.sbroma);
        emoticonResources.put("(fiebre)", R.drawable.sfiebre);
        
        emoticonResources.put("(kk)", R.drawable.sbesados);
        emoticonResources.put("(gorila)", R.drawable.sgorila);
        emoticonResources.put("(detective)", R.drawable.sdetective);
        emoticonResources.put("(mentira)", R.drawable.smentira);
        emoticonResources.put("(payaso)", R.drawable.spayaso);
        emoticonResources.put("(resfrio)", R.drawable.sresfrio);
        emoticonResources.put("(vampiro)", R.drawable.svampiro);
        emoticonResources.put("(alien)", R.drawable.salien);
        emoticonResources.put("(policia)", R.drawable.spolicia);
        emoticonResources.put("(mascara)", R.drawable.smascara);
        
        emoticonResources.put("(mciego)", R.drawable.sciegom);
        emoticonResources.put("(msordo)", R.drawable.ssordom);
        emoticonResources.put("(mmudo)", R.drawable.smudom);
        
        // animales
        emoticonResources.put("(bicho)", R.drawable.ibicho);
        emoticonResources.put("(caballo)", R.drawable.icaballo);
        emoticonResources.put("(cerdo)", R.drawable.icerdo);
        emoticonResources.put("(conejo)", R.drawable.iconejo);
        emoticonResources.put("(gallina)", R.drawable.igallina);
        emoticonResources.put("(gato)", R.drawable.igato);
        emoticonResources.put("(mono)", R.drawable.imono);
        emoticonResources.put("(oso)", R.drawable.ioso);
        emoticonResources.put("(panda)", R.drawable.ipanda);
        emoticonResources.put("(perro)", R.drawable.iperro);
        emoticonResources.put("(pollo)", R.drawable.ipollo);
        emoticonResources.put("(rata)", R.drawable.irata);
        emoticonResources.put("(sapo)", R.drawable.isapo);
        emoticonResources.put("(tigre)", R.drawable.itigre);
        // Putting "(rata)" a second time replaces its value with the same id, so the map still
        // holds one entry for it and matching is unchanged.
        emoticonResources.put("(rata)", R.drawable.irata);
        emoticonResources.put("(vaca)", R.drawable.ivaca);
        emoticonResources.put("(buho)", R.drawable.ibuho);
        emoticonResources.put("(ciervo)", R.drawable.iciervo);
        emoticonResources.put("(leon)", R.drawable.ileon);
        emoticonResources.put("(zorro)", R.drawable.izorro);
        
        // "(l)" and "(lr)" differ in the third character, so the text "(lr)" can only match the
        // longer code; the same holds for "(f)" and "(fm)".
        emoticonResources.put("(l)", R.drawable.iamor);
        emoticonResources.put("(lr)", R.drawable.idesamor);
        emoticonResources.put("(f)", R.drawable.irose);
        emoticonResources.put("(fm)", R.drawable.irosed);
        emoticonResources.put("(flores)", R.drawable.iflores);
        emoticonResources.put("(cupido)", R.drawable.icupido);
        emoticonResources.put("(muack)", R.drawable.imuack);
        emoticonResources.put("(stop)", R.drawable.sstop);
        emoticonResources.put("(bye)", R.drawable.ibye);
        // The arrows "->" and "<-" have no brackets, so they match wherever those two characters
        // appear; in "<->" only the first match, "<-", is spanned, because the scan resumes after
        // it at ">".
        emoticonResources.put("->", R.drawable.ider);
        emoticonResources.put("<-", R.drawable.iizq);
        emoticonResources.put("(mal)", R.drawable.imal);
        emoticonResources.put("(bien)", R.drawable.ibien);
        emoticonResources.put("(punch)", R.drawable.ipunch);
        emoticonResources.put("(arriba)", R.drawable.iarriba);
        emoticonResources.put("(abajo)", R.drawable.iabajo);
        emoticonResources.put("(puno)", R.drawable.ipuno);
        emoticonResources.put("(victoria)", R.drawable.ivictoria);
        emoticonResources.put("(musculos)", R.drawable.imusculos);
        
        // Partes cuerpo humano
        emoticonResources.put("(nariz)", R.drawable.inariz);
        emoticonResources.put("(oreja)", R.drawable.ioreja);
        emoticonResources.put("(boca)", R.drawable.iboca);
        emoticonResources.put("(lengua)", R.drawable.ilengua);
        emoticonResources.put("(ojo)", R.drawable.iojo);
        emoticonResources.put("(ojos)", R.drawable.iojos);
        emoticonResources.put("(gotas)", R.drawable.igotas);
        emoticonResources.put("(zzz)", R.drawable.izzz);
        emoticonResources.put("(gas)", R.drawable.igas);
        emoticonResources.put("(huellas)", R.drawable.ihuellas);
        emoticonResources.put("(abuelo)", R.drawable.iabuelo);
        emoticonResources.put("(abuela)", R.drawable.iabuela);
        emoticonResources.put("(bebe)", R.drawable.ibebe);
        emoticonResources.put("(enamorados)", R.drawable.ienamorados);
        emoticonResources.put("(pareja)", R.drawable.ipareja);

        // Bebidas
        emoticonResources.put("(b)", R.drawable.icerveza);
        // Single-letter codes such as "(b)", "(c)" and "(s)" are lowercase only, so "(B)" stays
        // plain text.
        emoticonResources.put("(c)", R.drawable.icafe);
        emoticonResources.put("(licor)", R.drawable.ilicor);
        
        // Comidas
        emoticonResources.put("(pizza)", R.drawable.ipizza);
        emoticonResources.put("(trago)", R.drawable.itrago);
        emoticonResources.put("(paleta)", R.drawable.ipaleta);
        emoticonResources.put("(chocolate)", R.drawable.ichocolate);
        emoticonResources.put("(manzana)", R.drawable.imanzana);
        emoticonResources.put("(platano)", R.drawable.iplatano);
        emoticonResources.put("(palomitas)", R.drawable.ipalomitas);
        emoticonResources.put("(hotdog)", R.drawable.ihotdog);
        emoticonResources.put("(helado)", R.drawable.ihelado);
        emoticonResources.put("(biberon)", R.drawable.ibiberon);
        emoticonResources.put("(pepino)", R.drawable.ipepino);
        emoticonResources.put("(zanahoria)", R.drawable.izanahoria);
        emoticonResources.put("(torta)", R.drawable.itorta);

        // Otros
        emoticonResources.put("(bomba)", R.drawable.ibomba);
        emoticonResources.put("(caca)", R.drawable.icaca);
        emoticonResources.put("(camara)", R.drawable.icamara);
        emoticonResources.put("(cuchillo)", R.drawable.icuchillo);
        emoticonResources.put("(s)", R.drawable.iestrella);
        emoticonResources.put("(futbol)", R.drawable.ifutbol);
        emoticonResources.put("(idea)", R.drawable.iidea);
        emoticonResources.put("(lupa)", R.drawable.ilupa);
        emoticonResources.put("(movil)", R.drawable.imovil);
        emoticonResources.put("(musica)", R.drawable.imusic);
        emoticonResources.put("(paraguas)", R.drawable.iparaguas);
        emoticonResources.put("(pc)", R.drawable.ipc);
        emoticonResources.put("(regalo)", R.drawable.iregalo);
        // "(telefono)" reuses R.drawable.imovil, the same drawable as "(movil)".
        emoticonResources.put("(telefono)", R.drawable.imovil);
        emoticonResources.put("(ci)", R.drawable.itabaco);
        emoticonResources.put("(pildora)", R.drawable.ipildora);
        emoticonResources.put("(tv)", R.drawable.itv);
        
        //halloween
        emoticonResources.put("(calavera)", R.drawable.icalavera);
        emoticonResources.put("(fantasma)", R.drawable.ifantasma);
        emoticonResources.put("(calabaza)", R.drawable.icalabaza);
        
        //transportes
        emoticonResources.put("(fuego)", R.drawable.ifuego);
        emoticonResources.put("(pistola)", R.drawable.ipistola);
        // "(patrullero)" uses R.drawable.ipolicia, a different resource from R.drawable.spolicia
        // used by "(policia)".
        emoticonResources.put("(ambulancia)", R.drawable.idoctor);
        emoticonResources.put("(patrullero)", R.drawable.ipolicia);
        emoticonResources.put("(bomberos)", R.drawable.ibomberos);
        emoticonResources.put("(bus)", R.drawable.ibus);
        emoticonResources.put("(bici)", R.drawable.ibici);
        emoticonResources.put("(avion)", R.drawable.iavion);
        emoticonResources.put("(cohete)", R.drawable.icohete);
        emoticonResources.put("(taxi)", R.drawable.itaxi);
        emoticonResources.put("(moto)", R.drawable.imoto);
        
        // otros
        emoticonResources.put("(anillo)", R.drawable.ianillo);
        emoticonResources.put("(candado)", R.drawable.icandado);
        emoticonResources.put("(coche)", R.drawable.icoche);
        emoticonResources.put("(dinero)", R.drawable.idinero);
        emoticonResources.put("(ducha)", R.drawable.iducha);
        emoticonResources.put("(gafas)", R.drawable.igafas);
        emoticonResources.put("(guitarra)", R.drawable.iguitarra);
        emoticonResources.put("(inodoro)", R.drawable.iinodoro);
        emoticonResources.put("(tijera)", R.drawable.itijera);
        emoticonResources.put("(baila)", R.drawable.ibaila);
        emoticonResources.put("(baila2)", R.drawable.ibaila2);
        emoticonResources.put("(gota)", R.drawable.igota);
        emoticonResources.put("(explota)", R.drawable.iexplota);
        emoticonResources.put("(rayo)", R.drawable.irayo);
        emoticonResources.put("(mundo)", R.drawable.imundo);
        emoticonResources.put("(brindar)", R.drawable.ibrindar);
        emoticonResources.put("(anuncio)", R.drawable.ianuncio);

        // otros2
        emoticonResources.put("(banera)", R.drawable.ibanera);
        emoticonResources.put("(flor)", R.drawable.iflor);
        emoticonResources.put("(hongo)", R.drawable.ihongo);
        emoticonResources.put("(arbol)", R.drawable.iarbol);
        emoticonResources.put("(cactus)", R.drawable.icactus);
        emoticonResources.put("(arcoiris)", R.drawable.iarcoiris);
        emoticonResources.put("(sol)", R.drawable.isol);
        emoticonResources.put("(luna)", R.drawable.iluna);
        
        // clima
        emoticonResources.put("(nubes)", R.drawable.inubes);
        emoticonResources.put("(lluvia)", R.drawable.illuvia);
        emoticonResources.put("(tormenta)", R.drawable.itormenta);
        emoticonResources.put("(nieve)", R.drawable.inieve);
        
        // Chat
        emoticonResources.put("(chatsi)", R.drawable.ichatsi);
        emoticonResources.put("(skype)", R.drawable.iskype);
        emoticonResources.put("(whatsapp)", R.drawable.iwhats);
        emoticonResources.put("(facebook)", R.drawable.ifacebook);
        emoticonResources.put("(twitter)", R.drawable.itwitter);
        emoticonResources.put("(kik)", R.drawable.ikik);
        
        // Signos
        emoticonResources.put(".i.", R.drawable.ifuckyou);
        emoticonResources.put(".v.", R.drawable.irockon);
        
        emoticonResources.put("(leche)", R.drawable.ileche);
        emoticonResources.put("(l4mer)", R.drawable.ilamer);
        emoticonResources.put("(loser)", R.drawable.iloser);
        emoticonResources.put("(burro)", R.drawable.iburro);
        emoticonResources.put("(papanoel)", R.drawable.ipapanoel);
        emoticonResources.put("(navidad)", R.drawable.inavidad);
        emoticonResources.put("(mate)", R.drawable.imate);
        emoticonResources.put("(cai)", R.drawable.icai);
        
        // Country codes start with '=' and have no closing delimiter, so a code matches as the
        // prefix of a longer word: in "=peruano" the span covers "=peru" and "ano" stays as text.
        emoticonResources.put("=alemania", R.drawable.balemania);
        emoticonResources.put("=argentina", R.drawable.bargentina);
        emoticonResources.put("=bolivia", R.drawable.bbolivia);
        emoticonResources.put("=brasil", R.drawable.bbrasil);
        emoticonResources.put("=canada", R.drawable.bcanada);
        emoticonResources.put("=chile", R.drawable.bchile);
        emoticonResources.put("=colombia", R.drawable.bcolombia);
        emoticonResources.put("=costarica", R.drawable.bcostarica);
        emoticonResources.put("=cuba", R.drawable.bcuba);
        emoticonResources.put("=dominicana", R.drawable.bdominicana);
        emoticonResources.put("=ecuador", R.drawable.becuador);
        emoticonResources.put("=elsalvador", R.drawable.belsalvador);
        emoticonResources.put("=espana", R.drawable.bespana);
        emoticonResources.put("=francia", R.drawable.bfrancia);
        emoticonResources.put("=guatemala", R.drawable.bguatemala);
        emoticonResources.put("=honduras", R.drawable.bhonduras);
        emoticonResources.put("=italia", R.drawable.bitalia);
        emoticonResources.put("=mexico", R.drawable.bmexico);
        emoticonResources.put("=nicaragua", R.drawable.bnicaragua);
        emoticonResources.put("=panama", R.drawable.bpanama);
        emoticonResources.put("=paraguay", R.drawable.bparaguay);
        emoticonResources.put("=peru", R.drawable.bperu);
        emoticonResources.put("=puertorico", R.drawable.bpuertorico);
        emoticonResources.put("=uruguay", R.drawable.buruguay);
        emoticonResources.put("=usa", R.drawable.busa);
        emoticonResources.put("=venezuela", R.drawable.bvenezuela);
        
        emoticonResources.put("(?)", R.drawable.squestion);
        // These codes point to drawables already registered above: "(music)" shares
        // R.drawable.imusic with "(musica)", "(doctor)" shares R.drawable.idoctor with
        // "(ambulancia)", and "(tarta)" shares R.drawable.itorta with "(torta)".
        emoticonResources.put("(music)", R.drawable.imusic);
        emoticonResources.put("(doctor)", R.drawable.idoctor);
        emoticonResources.put("(tarta)", R.drawable.itorta);
    }
}
