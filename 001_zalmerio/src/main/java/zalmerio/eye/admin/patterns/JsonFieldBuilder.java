/*
 * Swaps a JSON pattern field's settings between a converter, a request parameter map and an
 * encoded pattern string. update copies the name, pattern, reference, array and depth settings
 * from a JsonZalmerioConverter. updatePatternFromMap overwrites them from string arrays and then
 * calls updatePattern, which rebuilds zalmerioPattern from the current fields. The array and depth
 * limits start from configuration properties read when the instance is created. validateFormat
 * reports the -2 reference index that a failed parse leaves behind.
 */
package zalmerio.eye.admin.patterns;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.w3c.dom.Element;

import zalmerio.config.Configuration;
import zalmerio.eye.admin.converters.JsonZalmerioConverter;
import zalmerio.eye.admin.converters.ZalmerioConverter;

/**
 * Admin pattern handler - Json
 */
public class JsonFieldBuilder extends FieldBuilder{

    /**
     * zalmerio pattern type identifier
     */
    public static final String TYPE = "json";

    public static final String ATT_KEYS = "keys";
    public static final String ATT_REF_INDX = "refIndex";
    public static final String ATT_REF_NAME = "refName";
    public static final String ATT_COL_TYPE = "columnType";

    /**
     * refernec to an earlier column
     */
    protected int refIndex = -1;
    /**
     * refernec to an earlier column
     */
    protected String refName = "";

    protected String keys = "";

    /**
     * Read from configuration when each instance is built; update and updatePatternFromMap later
     * replace it, and when it is true updatePattern appends isFlattenArrays=true.
     */
    protected boolean isFlattenArrays = Configuration.getInstance().getPropertiesManager().getPropertyAsBoolean("pattern.json.shouldFlattenArrays", false);

    /**
     * Defaults to 50 when the property is absent; updatePattern writes any value of zero or more
     * into the pattern, so the attribute is left out only when the value is negative.
     */
    protected int maxNumOfItemsInArray = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfItemsInArray", 50);

    /**
     * Defaults to 0, which updatePattern leaves out of the pattern: the attribute is emitted only
     * for values above zero.
     */
    @Getter @Setter
    protected int maxNumOfJsonTreeDepth = Configuration.getInstance().getPropertiesManager().getPropertyAsInt("pattern.json.maxNumOfJsonTreeDepth", 0);

    /**
     * The superclass update runs first, so a null or non-JSON converter still updates the common
     * fields before this method returns.
     */
    public void update(ZalmerioConverter converter){
        super.update(converter);
        if(converter==null || (converter instanceof JsonZalmerioConverter) == false)
            return;

        JsonZalmerioConverter jsonCoverter = (JsonZalmerioConverter)converter;
        // Both id and type take the converter's type.
        this.id = jsonCoverter.getType();
        this.type = jsonCoverter.getType();
        // automatically prefix value with Text when it's the default name, like Text 1, Text 2 ...
        if(this.name==null || this.name.length()==0){
            // Column index 0 gives the name "Text 1"; if getColumnIndex throws, the name becomes
            // "Text " with no number.
            String colIndxStr = "";
            try{
                colIndxStr = String.valueOf(converter.getColumnIndex()+1);
            }
            catch(Exception e){
                colIndxStr = "";
            }
            this.name =  "Text " + colIndxStr;
        }

        this.pattern = jsonCoverter.getDataPattern();

        if(this.pattern!=null && this.pattern.length()>0){
            // Keeps only what follows the first comma, so "x,a.b" becomes "a.b"; a comma at index
            // 0 stays, because indexOf must be above zero.
            if(this.pattern.indexOf(",")>0){
                int indx = this.pattern.indexOf(",");
                this.pattern = this.pattern.substring(indx+1, this.pattern.length());
            }
        }

        this.zalmerioPattern = jsonCoverter.getZalmerioPattern();
        this.prop = jsonCoverter.getProp();
        // refName is read only when the converter has non-empty properties, and otherwise keeps
        // its previous value; a missing key becomes an empty string.
        if(this.prop!=null && this.prop.isEmpty()==false){
            this.refName = this.prop.getProperty("refName");
            if(this.refName==null)
                this.refName = "";
        }
        // Unlike refName, refIndex is taken from the converter unconditionally.
        this.refIndex = jsonCoverter.getRefIndex();

        this.isFlattenArrays = jsonCoverter.isFlattenArrays();
        this.maxNumOfItemsInArray = jsonCoverter.getMaxNumOfItemsInArray();
        this.maxNumOfJsonTreeDepth = jsonCoverter.getMaxJsonTreeDepth();
    }

    /**
     * build the zalmerio pattern and update the local value<br/>
     */
    public void updatePattern(){

        // Traced example: name "Text 1", refIndex 2, no general attributes, flattening off, item
        // limit 50, depth 0 and pattern "a.b" give {json:Text
        // 1,refIndex=2;maxNumOfItemsInArray=50;,a.b}.
        zalmerioPattern = "{json:" + name + ",";
        // A non-negative refIndex wins, and refName is written only when refIndex is negative, so
        // at most one reference attribute appears.
        StringBuffer buffer = new StringBuffer();

        // extract ref index
        if(refIndex>=0){
            buffer.append( ATT_REF_INDX + "=" + String.valueOf(refIndex) );
        }
        else if(this.refName!=null && this.refName.length()>0){
            buffer.append( ATT_REF_NAME + "=" + this.refName);
        }
        // let's add general attributes: groupBy=#2;!empty;otherAtt
        if(this.generalAttributes!=null && this.generalAttributes.length()>0){
            if(buffer.length()>0)
                buffer.append(";");
            // A single leading comma in the general attributes is dropped before they are
            // appended.
            if(this.generalAttributes.startsWith(",")){
                buffer.append(this.generalAttributes.substring(1));
            }
            else{
                buffer.append(this.generalAttributes);
            }
        }

        if(this.isFlattenArrays){
            if(buffer.length()>0)
                buffer.append(";");
            buffer.append("isFlattenArrays").append("=").append("true");
        }

        if(this.maxNumOfItemsInArray>=0){
            if(buffer.length()>0)
                buffer.append(";");
            buffer.append("maxNumOfItemsInArray").append("=").append(this.maxNumOfItemsInArray);
        }

        if(this.maxNumOfJsonTreeDepth>0){
            buffer.append(buffer.length()>0 ? ";" : "").append("maxNumOfJsonTreeDepth=").append(this.maxNumOfJsonTreeDepth);
        }

        // attributes are closed with ;, before the pattern: ref;ref2;attr=val;,pattern
        if(buffer.length()>0)
            buffer.append(";,");

        // With no attributes the result is just {json:name,pattern}, without the ";," separator.
        zalmerioPattern += buffer.toString() + this.pattern + "}";

    }


    /**
     * update the pattern values from pattInfoMap<br/>
     * @param pattInfoMap
     */
    public void updatePatternFromMap(Map pattInfoMap){

        super.updatePatternFromMap(pattInfoMap);

        if(pattInfoMap==null || pattInfoMap.isEmpty())
            return;

        // Each map value is cast to String[] and only its first element is used; a null or empty
        // array yields an empty string.
        if(pattInfoMap.containsKey("Pattern")==true){
            String[] values = (String[])(pattInfoMap.get("Pattern"));
            this.pattern = values==null || values.length==0?"":values[0];
        }
        if(pattInfoMap.containsKey("refIndx")==true){
            String[] values = (String[])(pattInfoMap.get("refIndx"));
            String _refIndx = values==null || values.length==0?"":values[0];
            // The map key is "refIndx". An empty value keeps the current refIndex, and a
            // non-numeric one sets -2, which validateFormat reports.
            if(_refIndx!=null && _refIndx.length()>0){
                try{
                    this.refIndex = Integer.parseInt( _refIndx );
                }
                catch(Exception e){
                    this.refIndex = -2;
                }
            }
        }
        if(pattInfoMap.containsKey("refName")==true){
            String[] values = (String[])(pattInfoMap.get("refName"));
            this.refName = values==null || values.length==0?"":values[0];
        }
        if(pattInfoMap.containsKey("isFlattenArrays")==true){
            String[] values = (String[])(pattInfoMap.get("isFlattenArrays"));
            String shouldFlattenArrays = values==null || values.length==0?"":values[0];
            // Only the exact string "true" turns flattening on; anything else, including "TRUE",
            // turns it off.
            this.isFlattenArrays = shouldFlattenArrays!=null && shouldFlattenArrays.equals("true");
        }
        if(pattInfoMap.containsKey("maxNumOfItemsInArray")==true){
            String[] values = (String[])(pattInfoMap.get("maxNumOfItemsInArray"));
            String maxNumOfItemsInArray = values==null || values.length==0?"":values[0];
            // A non-numeric or empty value is logged and the previous limit is kept.
            try{
                this.maxNumOfItemsInArray = Integer.parseInt(maxNumOfItemsInArray);
            }catch(NumberFormatException e){
                log.error("Could not parse maxNumOfItemsInArray", e);
            }
        }


        // Rebuilds zalmerioPattern so it reflects the values just read.
        updatePattern();
    }


    /**
     * validates the values:
     *  - refIndx must be a number
     * @return empty string if valid, otherwise the invalid info as String
     */
    public String validateFormat(){

        String ok = "";

        // Errors from the superclass checks are returned before the reference index is examined.
        String result = super.validateFormat();
        if(result!=null && result.length()>0)
            return result;

        if( this.refIndex == -2){
            return  "Ref index input value is illegal";
        }

        return ok;
    }

    public void setConfiguration(Element elem){

        super.setConfiguration(elem);

        // The type is set to "json" after the superclass reads the element, replacing whatever it
        // set.
        this.setType(TYPE);
    }



    public int getRefIndex() {
        return refIndex;
    }

    public void setRefIndex(int refIndex) {
        this.refIndex = refIndex;
    }

    /**
     * @return the refName
     */
    public String getRefName() {
        return refName;
    }


    /**
     * @param refName the refName to set
     */
    public void setRefName(String refName) {
        this.refName = refName;
    }

    public String getKeys() {
        return keys;
    }

    public void setKeys(String keys) {
        this.keys = keys;
    }

    /**
     * @see java.lang.Object#clone()
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * @return the isFlattenArrays
     */
    public boolean isFlattenArrays() {
        return isFlattenArrays;
    }

    /**
     * @param isFlattenArrays the isFlattenArrays to set
     */
    public void setFlattenArrays(boolean isFlattenArrays) {
        this.isFlattenArrays = isFlattenArrays;
    }
    /**
     * @return the maxNumOfItemsInArray
     */
    public int getMaxNumOfItemsInArray() {
        return maxNumOfItemsInArray;
    }

    /**
     * @param maxNumOfItemsInArray the maxNumOfItemsInArray to set
     */
    public void setMaxNumOfItemsInArray(int maxNumOfItemsInArray) {
        this.maxNumOfItemsInArray = maxNumOfItemsInArray;
    }
}
