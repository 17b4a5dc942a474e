package mobi.ixtevan.hcebasewrapper.object;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class for handling StepUpRequest.
 */
public class StepUpRequest implements Serializable {
    private static final long serialVersionUID = 6101894302219400384L;

    @SerializedName("method")
    private String method = "";

    @SerializedName("value")
    private String value = "";

    @SerializedName("source")
    private String source = "";

    @SerializedName("identifier")
    private String identifier = "";

    /**
     * Constructor
     *
     * @param jsonObject JSONObject.
     */
    public StepUpRequest(JSONObject jsonObject){
        if(jsonObject == null)
            return;

        this.method = jsonObject.optString("method");
        this.value = jsonObject.optString("value");
        this.source = jsonObject.optString("source");
        this.identifier = jsonObject.optString("identifier");
    }

    /**
     * Constructor
     *
     * @param method String.
     * @param value String.
     * @param source String.
     * @param identifier String.
     */
    public StepUpRequest(String method, String value, String source, String identifier){
        this.method = method;
        this.value = value;
        this.source = source;
        this.identifier = identifier;
    }

    /**
     * Return the step-up method.
     *
     * @return String.
     */
    public String getMethod(){
        return method;
    }

    /**
     * Return the value used by the step-up method.
     *
     * @return String.
     */
    public String getValue(){
        return value;
    }

    /**
     * Return the source of the step-up method.
     *
     * @return String.
     */
    public String getSource(){
        return source;
    }

    /**
     * Return the identifier of the step-up method.
     *
     * @return String.
     */
    public String getIdentifier(){
        return identifier;
    }

    /**
     * Parse JSONArray to ArrayList of StepUp Request.
     *
     * @param data JSONArray.
     * @return ArrayList of StepUpRequest.
     */
    public static ArrayList<StepUpRequest> parseItems(JSONArray data){

        ArrayList<StepUpRequest> list = new ArrayList<>();

        try {
            for(int i=0; i<data.length(); i++){
                JSONObject obj = data.getJSONObject(i);
                StepUpRequest item = new StepUpRequest(obj);
                list.add(item);
            }
        }catch(Exception e){}
        return list;
    }
}
