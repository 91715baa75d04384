package app.audience;

import org.json.JSONObject;

/**
 * Builds a script that dispatches a backPressed event to the page's SDK event queue,
 * retaining it by type until a handler registers.
 */
public abstract class BackPressScript {
    public static String backPressedScript() {
        // quote adds the surrounding JSON quotes and escaping to the type name.
        String event = "{\"v\":1,\"type\":" + JSONObject.quote("backPressed") + "}";
        // The || guards reuse an existing queue when run again. With no handler registered, a
        // later event of the same type replaces the one retained, and register replays then
        // deletes each retained event.
        return "(function()"
                + "{window.dalsano=window.dalsano||{};"
                + "window.dalsano.__sdkEvents=window.dalsano.__sdkEvents||"
                + "{_retained:Object.create(null),_handler:null,"
                + "register:function(h)"
                + "{this._handler=h;"
                + "for(var k in this._retained){var e=this._retained[k];"
                + "delete this._retained[k];h(e);}},"
                + "dispatch:function(e)"
                + "{if(this._handler){this._handler(e);}"
                + "else{this._retained[e.type]=e;}}};"
                + "window.dalsano.__sdkEvents.dispatch(" + event + ");"
                + "})();";
    }
}
