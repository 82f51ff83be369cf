/*
 * Models one call-forwarding rule as Gson deserializes it, and sends changes to it to the REST
 * configuration API. enable sends a PUT with only the activated flag, addressed by forwardingID.
 * update and delete address the rule's own restUri, and create sends a POST to the collection.
 * After success, update, delete and create each call ForwardingRules.fetch so subscribers receive
 * a fresh sorted list. Edits go through WorkingForwardingRule, a smaller object either copied from
 * a rule by createWorkingFowardingRule or built fresh, which Gson turns into the request body.
 */
package com.galvevik.vera.models;

import android.text.TextUtils;

import com.galvevik.vera.activities.App;
import com.galvevik.vera.rest.ConstsRest;
import com.galvevik.vera.rest.RestCallback;
import com.galvevik.vera.rest.RestClient;
import com.galvevik.vera.utils.Logger;
import com.google.gson.Gson;

import java.io.Reader;
import java.io.Serializable;

public class ForwardingRule implements Serializable , Comparable<ForwardingRule> {

    private static final String URL = ConstsRest.V2_BASE_CONFIG.concat("Forwarding");
    /**
     * %1$b formats the boolean argument, so enable(true) sends {"activated": true }.
     */
    private static final String TEMPLATE_ENABLE = "{\"activated\": %1$b }" ;

    public boolean isMainForPresenceState;
    public String restUri;
    public String forwardingID;
    public String alias;
    public int priorityOrder;
    public Matching[] matchings;
    public boolean forwardOnService ;
    public boolean activated ;
    public boolean allowDisableOnChildren ;
    public String filter ;
    public String destination ;

    public String filterOnCallCategory ;
    public int noAnswerForwardingDelay;
    public String forwardType ;
    public String specificCaller ;
    public String label = null;
    public String parentScope;
    public String[] filtersOnTargetNumber;
    /**
     * Forwarding rule label to display.
     */
    public String displayLabel ;


    {
         // This instance initializer runs when Gson builds the object through the implicit
         // no-argument constructor, so these values act as defaults for keys missing from the
         // server JSON.
         allowDisableOnChildren = true ;
         destination = "" ;
         noAnswerForwardingDelay = 0 ;
         parentScope = "" ;
         filtersOnTargetNumber = null;
         displayLabel = null ;
    }

    /**
     * Orders rules by displayLabel without regard to case, which Arrays.sort in ForwardingRules
     * relies on. When the argument's label is null or empty it returns 1, which places that rule
     * before this one.
     */
    @Override
    public int compareTo(ForwardingRule o) {
        if (TextUtils.isEmpty(o.displayLabel))
            return 1 ;

        return ( displayLabel.toLowerCase().compareTo(o.displayLabel.toLowerCase()) );
    }

    public void enable(boolean enable ) {
        // Addresses the rule by forwardingID under the collection URL, unlike update and delete,
        // which use restUri; the outcome is only logged and no refetch follows.
        String restAPIPath = URL+"/"+ forwardingID ;
       String jsEnable = String.format(TEMPLATE_ENABLE, enable) ;
        RestClient.getInstance().executePut(App.getAppContext(), restAPIPath, null, jsEnable,
                new RestCallback() {
                    @Override
                    public void onSuccess(Reader reader) {
                        Logger.d("set forwarding") ;
                    }

                    @Override
                    public void onError(Exception e) {
                        Logger.w(e.getMessage()) ;
                    }
                });
    }

    /**
     * Only rules whose parentScope equals internalAddressForwarding may be edited; the
     * initializer's empty parentScope makes this false when the server sends none.
     */
    public boolean isUpdateAllowed() {
        return "internalAddressForwarding".equals(this.parentScope) ;
    }

    public boolean isEnableAllowed() {
        return this.allowDisableOnChildren ;
    }


    // PUT UPDATE /restletrouter/<restUri>
    public void update(WorkingForwardingRule rule) {
        Logger.d("Save :"+rule) ;

        // Gson omits null fields by default, so the empty string makes the request carry
        // specificCaller explicitly.
        if ( null == rule.specificCaller )
        {
            rule.specificCaller = "" ;
        }

        String restAPIPath = "/restletrouter/"+this.restUri ;
        String json = rule.getJSONUpdate() ;

        RestClient.getInstance().executePut(App.getAppContext(), restAPIPath, null, json, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                // Refetching replaces the sticky list event, so screens show the server's version
                // of the edit.
                ForwardingRules.fetch(App.getAppContext()) ; // force new sync.
            }

            @Override
            public void onError(Exception e) {
                Logger.w("Unexpected error updating a forwarding rule."+e.getMessage()) ;
                super.onError(e);
            }
        });
     }

    public void delete()
    {
        // DELETE
        String restAPIPath = "/restletrouter/"+this.restUri ;

        RestClient.getInstance().executeDelete(App.getAppContext(), restAPIPath, null,
                new RestCallback() {
                    @Override
                    public void onSuccess(Reader reader) {
                        super.onSuccess(reader);
                        ForwardingRules.fetch(App.getAppContext()) ; // forced sync.
                    }
                    @Override
                    public void onError(Exception e) {
                        super.onError(e);
                        Logger.w("Error delete fwd rules. "+e.getMessage() ) ;
                    }
                });
    }

    /**
     * Copies the editable fields, with label falling back to displayLabel when the server sent
     * none. contactId stays null, so getJSONUpdate leaves it out.
     */
    public WorkingForwardingRule createWorkingFowardingRule()
    {
        WorkingForwardingRule workFwdRule = new WorkingForwardingRule();

        workFwdRule.activated = this.activated;
        workFwdRule.label = ( this.label == null ) ? this.displayLabel : label;
        workFwdRule.destination = this.destination;
        workFwdRule.filter = this.filter;
        workFwdRule.forwardType = this.forwardType;
        workFwdRule.noAnswerForwardingDelay = this.noAnswerForwardingDelay;
        workFwdRule.specificCaller = this.specificCaller;

        return workFwdRule ;
    }

    /**
     * Builds the body with getJSONCreation, which sets contactId from the current user profile and
     * may replace forwardType based on the destination, before posting to the collection URL.
     */
    public static void create(WorkingForwardingRule newRule)
    {
        // POST
        Logger.d("Create fwd"+newRule) ;
        String restAPIPath = URL ;
        String newForwardingRuleJsonPart = newRule.getJSONCreation();


        RestClient.getInstance().executePost(App.getAppContext(), restAPIPath, null, newForwardingRuleJsonPart, new RestCallback() {
            @Override
            public void onSuccess(Reader reader) {
                super.onSuccess(reader);
                ForwardingRules.fetch(App.getAppContext()) ; // forced sync.
            }

            @Override
            public void onError(Exception e) {
                super.onError(e);
                Logger.w("Error creation fwd rule"+e.getMessage()) ;
            }
        });
    }

    public static class WorkingForwardingRule {
        /*
         * We use an internal working fowarding rule model that suits better for creation from the app.
         * this object will be parsed in JSON by GSON parser, so do not change the variables/values / properties of this class.
         */
        public boolean activated = false ;
        public String label = "";

        /**
         * Number of ringing second before navigating to the forwarding point on NOA forwardings and it will be configured only when it is required.
         */
        public int noAnswerForwardingDelay = 15000;
        /**
         * Will be ignored for existing rule
         * For new rule this field must be filled with :  "contactId": "IUser-<USER_ID>",
         */
        public String contactId = null ;


        /**
         * Absolute forwarding destination address.
         ENT_RCPT is used when this rule is created. This value is also used in case of SMS forwarding :
         target phone number.
         */
        public String destination = "ENT_RCPT" ;


        /**
         * presence filter
         A - Available,
         Y - Engaged,
         O - AutomaticForwardingOnService,
         X - Unavailable
         */
        public String filter = "A" ;
        /**
         * Forwarding type:
         AL - Always
         NA - NoAnswer
         OB - Busy
         */
        public String forwardType = "AL" ;
        /**
         * Specific caller used in case of white list operation Format = phone number | CALLERID_INT-/_../..|CALLERID_KNOWN_CALLERS | (leave to empty for any caller)
         */
        public String specificCaller ;


        /**
         * Serializes the current field values unchanged for PUT updates; null fields such as an
         * unset contactId are left out.
         */
        String getJSONUpdate()
        {
            Gson gson = new Gson();
            return gson.toJson(this, WorkingForwardingRule.class);
        }

        /**
         * Changes this object before serializing it. contactId becomes "IUser-" followed by the
         * current user's ID, or null when there is no profile. Three special destinations force
         * the type, so destination ~CallBackOnNoAnswer gives forwardType NA whatever was chosen
         * before; any other destination keeps its forwardType.
         */
        String getJSONCreation()
        {
            this.contactId = (null != UserProfile.getCurrent())
                    ? "IUser-" + UserProfile.getCurrent().userId : null ;

            if ("~CallBackOnBusy".equals(destination))
            {
                this.forwardType =  "OB" ;
            } else if ("~CallBackOnNoAnswer".equals(destination))
            {
                this.forwardType = "NA" ;
            } else if ("~CallQueuingService".equals(destination)) {
                this.forwardType = "OB" ;
            }

            Gson g = new Gson() ;
            String jsonPart = g.toJson(this, WorkingForwardingRule.class) ;
            return jsonPart ;
        }

        @Override
        public String toString() {
            return new StringBuilder(super.toString())
            .append("label "+this.label)
            .append(" filter "+this.filter)
            .append(" forwardTye"+this.forwardType)
            .append(" noAnswerForwardingDelay "+this.noAnswerForwardingDelay)
            .append(" specificCaller "+this.specificCaller)
            .append(" destination "+this.destination)
            .toString();
        }
    }

    /**
     * Holds one destination from a rule's matchings array; it is Serializable so that
     * ForwardingRule, which holds an array of these, can be serialized too.
     */
    public static class Matching implements Serializable {
        String destination;
    }

}
