/*
 * Parses a URI string once, in the constructor, into protocol, action, query and URL-decoded query
 * parameters, then answers questions about it through small accessors. Parsing never throws: a
 * missing or leading ':' or any exception while decoding is recorded in err, and fields set before
 * the failure keep their values.
 */
package com.velvetro.acframework.data

import java.net.URLDecoder

class ACCustomURI constructor(uri: String)
{

    var originalUri="";
    var protocol:String? = null
        private set
    var action:String? = null
        private set
    val params = mutableMapOf<String, String>()
    var query:String?= null
        private set
    var err = ""
        private set
    val VELVETRO_URI_PROTOCOL= "velvetro"

    init {
        try {
            originalUri = uri
            val p1 = uri.indexOf(":");
            val p2 = uri.indexOf("?");
            // "scheme://action" skips three characters, "scheme:action" only one
            val dslen = if(uri.startsWith("://", p1)) 3 else 1;
            if( p1 > 0) {
                protocol = uri.substring(0,p1);
                if( p2 < p1 ) {
                    action = uri.substring(p1+dslen);
                } else {
                    action = uri.substring(p1+dslen,p2);
                    query = uri.substring(p2+1);


                    query!!.split("&".toRegex()).dropLastWhile { it.isEmpty() }.forEach {
                        kv->
                        var vals = kv.split("=".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray();
                        // Pairs without a value, like "x", are skipped, and a repeated key keeps
                        // its last value, so the query "id=5&x" yields params {id=5}.
                        if( vals.size > 1 ) {
                            params[URLDecoder.decode(vals[0],"UTF-8")] =  URLDecoder.decode(vals[1],"UTF-8");
                        }
                    };
                }
            } else {
                err = "malformed uri, missing ://";
            }
        }catch(e: Exception) {
            err=""+e.message;
        }

    }

    fun isVelveTroURI() : Boolean {
        // Compared ignoring case, and false when no protocol was parsed.
        return protocol?.equals(VELVETRO_URI_PROTOCOL,true) ?: false
    }

    fun isAction(actionName: String?) : Boolean {
        return if( actionName == null ) (null == action) else (actionName == action);
    }

    fun getParamCount() : Int {
        return params.size
    }

    fun getParam(name: String): String? {
        return params[name];
    }

    fun getParamSafe(name: String): String {
        return  params[name] ?: "";
    }

    fun hasParam( name: String ): Boolean {
        return params.containsKey(name);
    }

    override fun toString(): String {
        return "protocol:"+protocol+"  action:"+action+"  err:" + err +" orig:" + originalUri +" Parms:"+ params;
    }

}
