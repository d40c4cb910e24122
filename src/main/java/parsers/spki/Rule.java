package parsers.spki;

import java.util.Vector;

/**
 * A rewrite rule "inKey inID -> outKey outID1 outID2 ..." with a weight. Keys and IDs are
 * numbered through two static name tables, each new name getting the next number.
 */
public class Rule {
  static Vector<String> keyNames = new Vector<String>();
  static Vector<String> idNames = new Vector<String>();
  static int numKeys = 0;
  static int numIDs = 0;

  int inKey, inID, outKey;
  Vector<Integer> outIDs = new Vector<Integer>();
  parsers.Number weight = new parsers.Number(1.0);

  public Rule(String inKey, String inID, String outKey)
  { this(newKey(inKey), newID(inID), newKey(outKey));
  }

  /**
   * Made inside the reachability analysis, also from worker threads, so the tables are not used.
   */
  public Rule(int inKey, int inID, int outKey)
  { this.inKey=inKey;
    this.inID=inID;
    this.outKey=outKey;
  }

  public Rule(int inKey, int inID, int outKey, int outID)
  { this(inKey, inID, outKey);
    outIDs.add(outID);
  }

  public static int newKey(String name)
  { int i=keyNames.indexOf(name);
    if (i<0) { keyNames.add(name); i=numKeys++; }
    return i;
  }

  public static int newID(String name)
  { int i=idNames.indexOf(name);
    if (i<0) { idNames.add(name); i=numIDs++; }
    return i;
  }

  public static String getKeyName(int key) { return keyNames.get(key); }
  public static String getIDName(int id) { return idNames.get(id); }

  public static void reset()
  { keyNames.clear();
    idNames.clear();
    numKeys=0;
    numIDs=0;
  }

  public int getInKey() { return inKey; }
  public int getInID() { return inID; }
  public int getOutKey() { return outKey; }
  public void setOutKey(int outKey) { this.outKey=outKey; }
  public parsers.Number getWeight() { return weight; }
  public void setWeight(parsers.Number weight) { this.weight=weight; }

  /**
   * Null when the rule has at most two out IDs. Otherwise "K A -> K1 B1 ... Bn" becomes
   * "K N -> K1 B1 ... B(n-1)", itself split again, and "K A -> K N Bn" with this weight, where N is
   * a fresh ID that the grammar cannot produce.
   */
  public Vector<Rule> split()
  { if (outIDs.size()<=2) return null;
    int fresh=newID("#"+numIDs);
    Rule head=new Rule(inKey, fresh, outKey);
    head.outIDs.addAll(outIDs.subList(0, outIDs.size()-1));
    Rule tail=new Rule(inKey, inID, inKey, fresh);
    tail.outIDs.add(outIDs.lastElement());
    tail.weight=weight;
    Vector<Rule> result=head.split();
    if (result==null)
    { result=new Vector<Rule>();
      result.add(head);
    }
    result.add(tail);
    return result;
  }

  @Override
  public String toString()
  { StringBuilder s=new StringBuilder(getKeyName(inKey)+" "+getIDName(inID)+" -> "+getKeyName(outKey));
    for (Integer id : outIDs) { s.append(" "+getIDName(id)); }
    return s.append(" ["+weight+"]").toString();
  }
}
