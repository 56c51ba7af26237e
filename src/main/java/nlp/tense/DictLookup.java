package nlp.tense;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Finds the dictionary form of an inflected English word: irregular forms from a table
 * ("went" gives "go", "children" gives "child", "better" gives "good"), then suffix rules for
 * plurals, -ed, -ing and -er/-est ("cities" gives "city", "boxes" "box", "studied" "study",
 * "running" "run", "making" "make", "bigger" "big"). Given a dictionary, only forms that are its
 * keys count; without one the most likely form is given. Usage: setWord, then hasBaseForm and
 * getBaseForm.
 */
public class DictLookup {

    private static final Map<String, String> IRREGULAR = new HashMap<>();

    static {
        // Verbs: base, then its irregular forms.
        String[][] verbs = {
            {"be", "am", "is", "are", "was", "were", "been", "being"},
            {"have", "has", "had", "having"}, {"do", "does", "did", "done"},
            {"go", "goes", "went", "gone"}, {"arise", "arose", "arisen"}, {"awake", "awoke", "awoken"},
            {"bear", "bore", "borne"}, {"beat", "beaten"}, {"become", "became"},
            {"begin", "began", "begun"}, {"bend", "bent"}, {"bind", "bound"}, {"bite", "bit", "bitten"},
            {"bleed", "bled"}, {"blow", "blew", "blown"}, {"break", "broke", "broken"}, {"breed", "bred"},
            {"bring", "brought"}, {"build", "built"}, {"burn", "burnt"}, {"buy", "bought"},
            {"catch", "caught"}, {"choose", "chose", "chosen"}, {"cling", "clung"}, {"come", "came"},
            {"creep", "crept"}, {"deal", "dealt"}, {"dig", "dug"}, {"draw", "drew", "drawn"},
            {"dream", "dreamt"}, {"drink", "drank", "drunk"}, {"drive", "drove", "driven"},
            {"eat", "ate", "eaten"}, {"fall", "fell", "fallen"}, {"feed", "fed"}, {"feel", "felt"},
            {"fight", "fought"}, {"find", "found"}, {"flee", "fled"}, {"fly", "flew", "flown", "flies"},
            {"forbid", "forbade", "forbidden"}, {"forget", "forgot", "forgotten"},
            {"forgive", "forgave", "forgiven"}, {"freeze", "froze", "frozen"}, {"get", "got", "gotten"},
            {"give", "gave", "given"}, {"grind", "ground"}, {"grow", "grew", "grown"}, {"hang", "hung"},
            {"hear", "heard"}, {"hide", "hid", "hidden"}, {"hold", "held"}, {"keep", "kept"},
            {"kneel", "knelt"}, {"know", "knew", "known"}, {"lay", "laid"}, {"lead", "led"},
            {"lean", "leant"}, {"leap", "leapt"}, {"learn", "learnt"}, {"leave", "left"}, {"lend", "lent"},
            {"lie", "lain", "lying", "lies"}, {"light", "lit"}, {"lose", "lost"}, {"make", "made"},
            {"mean", "meant"}, {"meet", "met"}, {"pay", "paid"}, {"ride", "rode", "ridden"},
            {"ring", "rang", "rung"}, {"rise", "rose", "risen"}, {"run", "ran"}, {"say", "said"},
            {"see", "saw", "seen"}, {"seek", "sought"}, {"sell", "sold"}, {"send", "sent"},
            {"sew", "sewn"}, {"shake", "shook", "shaken"}, {"shine", "shone"}, {"shoot", "shot"},
            {"show", "shown"}, {"shrink", "shrank", "shrunk"}, {"sing", "sang", "sung"},
            {"sink", "sank", "sunk"}, {"sit", "sat"}, {"sleep", "slept"}, {"slide", "slid"},
            {"sow", "sown"}, {"speak", "spoke", "spoken"}, {"spend", "spent"}, {"spin", "spun"},
            {"spit", "spat"}, {"spring", "sprang", "sprung"}, {"stand", "stood"},
            {"steal", "stole", "stolen"}, {"stick", "stuck"}, {"sting", "stung"},
            {"stink", "stank", "stunk"}, {"strike", "struck"}, {"string", "strung"},
            {"strive", "strove", "striven"}, {"swear", "swore", "sworn"}, {"sweep", "swept"},
            {"swell", "swollen"}, {"swim", "swam", "swum"}, {"swing", "swung"},
            {"take", "took", "taken"}, {"teach", "taught"}, {"tear", "tore", "torn"}, {"tell", "told"},
            {"think", "thought"}, {"throw", "threw", "thrown"}, {"tread", "trod", "trodden"},
            {"understand", "understood"}, {"wake", "woke", "woken"}, {"wear", "wore", "worn"},
            {"weep", "wept"}, {"win", "won"}, {"wind", "wound"}, {"write", "wrote", "written"},
            {"withdraw", "withdrew", "withdrawn"}, {"overcome", "overcame"},
            {"undertake", "undertook", "undertaken"}, {"mislead", "misled"},
            {"die", "dying"}, {"tie", "tying"}, {"vie", "vying"},
            // Nouns: singular, then irregular plurals.
            {"man", "men"}, {"woman", "women"}, {"child", "children"}, {"foot", "feet"},
            {"tooth", "teeth"}, {"goose", "geese"}, {"mouse", "mice"}, {"person", "people"},
            {"ox", "oxen"}, {"louse", "lice"}, {"knife", "knives"}, {"wife", "wives"}, {"life", "lives"},
            {"wolf", "wolves"}, {"half", "halves"}, {"shelf", "shelves"}, {"thief", "thieves"},
            {"leaf", "leaves"}, {"loaf", "loaves"}, {"calf", "calves"}, {"self", "selves"},
            {"elf", "elves"}, {"criterion", "criteria"}, {"phenomenon", "phenomena"},
            {"analysis", "analyses"}, {"crisis", "crises"}, {"thesis", "theses"},
            {"cactus", "cacti"}, {"fungus", "fungi"}, {"quiz", "quizzes"},
            // Adjectives: positive, then irregular comparative and superlative.
            {"good", "better", "best"}, {"bad", "worse", "worst"}, {"many", "more", "most"},
            {"little", "less", "least"}, {"far", "further", "furthest", "farther", "farthest"},
            {"old", "elder", "eldest"},
        };
        for (String[] forms : verbs) {
            for (int i = 1; i < forms.length; i++)
                IRREGULAR.put(forms[i], forms[0]);
        }
    }

    private final Map<String, ?> dictionary;
    private String baseForm = null;

    public DictLookup() {
        this(null);
    }

    /**
     * @param dictionary keys are the known words; a form is only given when it is a key.
     */
    public DictLookup(Map<String, ?> dictionary) {
        this.dictionary = dictionary;
    }

    public void setWord(String word) {
        baseForm = null;
        if (word == null)
            return;
        String w = word.trim().toLowerCase(Locale.US);
        for (String form : getCandidates(w)) {
            if (form.equals(w))
                continue;
            if (dictionary == null || dictionary.containsKey(form)) {
                baseForm = form;
                break;
            }
        }
    }

    public boolean hasBaseForm() {
        return baseForm != null;
    }

    public String getBaseForm() {
        return baseForm;
    }

    /**
     * Possible base forms, the most likely first.
     */
    private static List<String> getCandidates(String w) {
        List<String> list = new ArrayList<>();
        int n = w.length();
        if (IRREGULAR.containsKey(w))
            list.add(IRREGULAR.get(w));
        if (n < 4)
            return list;

        if (w.endsWith("ies") || w.endsWith("ied")) {
            String stem = w.substring(0, n - 3);
            // Short words keep "ie": "ties" gives "tie", "cities" gives "city".
            if (n <= 4) {
                list.add(w.substring(0, n - 1));
            } else {
                list.add(stem + "y");
                list.add(w.substring(0, n - 1));
            }
        } else if (w.endsWith("ing") && n >= 5) {
            addStemForms(list, w.substring(0, n - 3));
        } else if (w.endsWith("ed")) {
            String stem = w.substring(0, n - 2);
            // "agreed" gives "agree"
            if (w.endsWith("eed") && n >= 6)
                list.add(w.substring(0, n - 1));
            addStemForms(list, stem);
        } else if (w.endsWith("est") && n >= 6) {
            addComparedForms(list, w.substring(0, n - 3));
        } else if (w.endsWith("er") && n >= 5) {
            addComparedForms(list, w.substring(0, n - 2));
        } else if (w.endsWith("es")) {
            String stem = w.substring(0, n - 2);
            String noS = w.substring(0, n - 1);
            // "boxes", "watches", "classes", "heroes" drop "es"; "horses", "shoes" drop "s".
            if (stem.endsWith("ss") || stem.endsWith("x") || stem.endsWith("zz") || stem.endsWith("ch")
                    || stem.endsWith("sh") || (stem.endsWith("o") && n > 5)) {
                list.add(stem);
                list.add(noS);
            } else {
                list.add(noS);
                list.add(stem);
            }
        } else if (w.endsWith("s") && !w.endsWith("ss") && !w.endsWith("us") && !w.endsWith("is")) {
            list.add(w.substring(0, n - 1));
        }
        return list;
    }

    /**
     * The stem left after "-ing" or "-ed": a doubled last consonant is undoubled ("runn" gives
     * "run") except l, s and z ("fall", "miss"); a lost final e comes back where the stem looks
     * like it ("mak" gives "make").
     */
    private static void addStemForms(List<String> list, String stem) {
        int n = stem.length();
        if (n >= 3 && stem.charAt(n - 1) == stem.charAt(n - 2) && !isVowel(stem.charAt(n - 1))) {
            String single = stem.substring(0, n - 1);
            if ("lsz".indexOf(stem.charAt(n - 1)) != -1) {
                list.add(stem);
                list.add(single);
            } else {
                list.add(single);
                list.add(stem);
            }
        } else if (needsE(stem)) {
            list.add(stem + "e");
            list.add(stem);
        } else {
            list.add(stem);
            list.add(stem + "e");
        }
    }

    /**
     * The stem left after "-er" or "-est": "happi" gives "happy", "bigg" gives "big", "nic" gives
     * "nice".
     */
    private static void addComparedForms(List<String> list, String stem) {
        int n = stem.length();
        if (stem.endsWith("i")) {
            list.add(stem.substring(0, n - 1) + "y");
        } else {
            addStemForms(list, stem);
        }
    }

    /**
     * A stem that most likely lost a final e: ending in v, u, dg, a c after a consonant or z, an
     * s after r, n, p or l, or a single short syllable ending vowel-consonant ("mak", "us", "writ").
     */
    private static boolean needsE(String stem) {
        int n = stem.length();
        if (n < 2)
            return false;
        char last = stem.charAt(n - 1);
        char prev = stem.charAt(n - 2);
        if (last == 'v' || last == 'u' || stem.endsWith("dg"))
            return true;
        if ((last == 'c' && prev != 'i') || (last == 'z' && prev != 'z'))
            return true;
        if (last == 's' && "rnpl".indexOf(prev) != -1)
            return true;
        if (isVowel(last) || "wxy".indexOf(last) != -1 || !isVowel(prev))
            return false;
        // The vowel must stand alone ("mak", not "treat") in the only syllable.
        if (n >= 3 && isVowel(stem.charAt(n - 3)))
            return false;
        int groups = 0;
        boolean inVowel = false;
        for (int i = 0; i < n; i++) {
            boolean v = isVowel(stem.charAt(i));
            if (v && !inVowel)
                groups++;
            inVowel = v;
        }
        return groups == 1;
    }

    private static boolean isVowel(char c) {
        return "aeiou".indexOf(c) != -1;
    }
}
