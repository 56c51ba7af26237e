package com.taltarix;
import com.dorratia.DictionaryManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
@RunWith(RobolectricTestRunner.class)
public class ProbeTmpTest {
  @Test public void keys() {
    DictionaryManager.getInstance().initialize(RuntimeEnvironment.getApplication());
    System.out.println("KEYS " + DictionaryManager.getInstance().getKeys());
    for (String k : DictionaryManager.getInstance().getKeys()) System.out.println("E " + k + " " + DictionaryManager.getInstance().getDictionary().get(k));
    for (String w : new String[]{"books","went","cats","running","ability","zzq","xyz","action"}) {
      nlp.tense.DictLookup d = new nlp.tense.DictLookup(); d.setWord(w);
      System.out.println("T " + w + " " + d.hasBaseForm() + " " + d.getBaseForm() + " phon=" + com.valrivel.PhoneticLookup.find(RuntimeEnvironment.getApplication(), w));
    }
  }
}
