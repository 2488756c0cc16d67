/**
 * Wraps a cell address that is either a literal number, in decimal or "0x" hex, parsed once here,
 * or a key looked up in the owner's list hashtable on every read. Non-numeric addresses of
 * non-text cells are added to that list with the value "?". getNum turns marker strings found
 * there into error codes on the owner.
 */
public class cellRef {
public String coord;
public double value;
public boolean isNum, isText;
cellRefHolder owner;
public cellRef(String adresa,cellRefHolder owner,boolean text) {
this.owner = owner;
// A text cell with no address gets a single space, which fails the number parse and so is treated
// as a key.
if (text == true && adresa == null) adresa =" ";
coord = adresa;
       try {
           if (coord.startsWith("0x")) {
           // For example, "0x1F" gives 31.0.
           value = Integer.parseInt(coord.substring(2), 16);
           isNum = true;
           }
           else {
           value = (new Double(coord)).doubleValue();
           isNum = true;
           }
       }
       catch (NumberFormatException e) {
       isNum = false; System.out.println("cellRef excep: coord"+coord+" bool"+text);
           if (text == false) owner.getList().put(adresa,"?");
       }
isText = text;
}
public int getInt() {
return (int)getNum();
}
public double getNum() {
  if (!isNum) {
    String msg;
    if (owner.getList().getHash() != null)
      msg = (String)owner.getList().getHash().get(coord);
    else msg = "??";
    // Markers: "??" gives error 4 and 0, "???" gives error 5 and the last kept value, "?" gives
    // error 3 and 0, and unparsable text gives error 2 and 0.
    if (msg.equals( "??" ) ) { owner.setComError(4); return 0; }
    else if (msg.equals("???") ) { owner.setComError(5); return value; }
    else if (msg.equals( "?" ) ) { owner.setComError(3); return 0; }
    else try { value = (new Double(msg)).doubleValue();}
       catch (NumberFormatException e) { owner.setComError(2); return 0; }
}
return value;
}
public String getCont() {
if (!isNum) {
if (owner.getList().getHash() != null)
return (String)owner.getList().getHash().get(coord);
else return "????"; }
// A numeric address returns its parsed value as text, such as "31.0".
return String.valueOf(value);
}
}
