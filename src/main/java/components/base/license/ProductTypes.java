/*
 * Enumerates product levels, each with a numeric value one above its ordinal and a display name
 * built from Branding short names; get maps a stored number back to its constant.
 */
package components.base.license;

import components.base.branding.Branding;

/**********************************************************
 * This class is the container for all known product levels.
 * It contains ScAgent, ScServer and add on packets.
 */

public enum ProductTypes {
	SCAgent,
	SCAgentFlat,
	SCServer,
	SCServerFlat,
	SCServerInterface,
	SCSuccessInterface,
	SimplePrint,
	SCXMLClientInterface;
	
    public int getValue() {
        return value;
    }
    
    public String getName() {
        return name();
    }
    
    public String getDisplayName()
    {
    	switch(this)
    	{
    	case SCAgent: 				return Branding.agentShortName + " Agent";
    	case SCAgentFlat:			return Branding.agentShortName + " Agent Flat";
    	case SCServerInterface:		return Branding.agentShortName + " Server Interfaces";
    	case SCServer:				return Branding.serverShortName + " Server";
    	case SCServerFlat:			return Branding.serverShortName + " Server Flat";
    	case SCSuccessInterface:	return Branding.agentShortName + " Success Interfaces";
    	case SCXMLClientInterface:	return Branding.agentShortName + " XML Client Interfaces";
    	case SimplePrint:			return "SimplePrint";
    	}
    	
    	return "";
    }

    /**
     * Starts at 1, so SCAgent is 1 and SCXMLClientInterface is 8; reordering or inserting
     * constants changes the numbers that get accepts.
     */
    private int value = ordinal() + 1;
    
    /**
     * Linear search over values(); returns null for 0 or any number above 8 instead of throwing.
     */
    public static ProductTypes get(int value) {
        for (ProductTypes type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}
