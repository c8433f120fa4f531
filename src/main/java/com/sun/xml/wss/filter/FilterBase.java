package com.sun.xml.wss.filter;

import com.sun.xml.wss.PolicyViolationException;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.Target;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.configuration.SecurityRequirement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds the logger with the WSS message bundle, the requirement, optional targets and logging
 * switch of the filters that take a requirement, and the check of the elements a filter signed or
 * decrypted against them.
 */
public abstract class FilterBase {

    protected static final Logger log = Logger.getLogger("com.sun.xml.wss.filter", "com.sun.xml.wss.LogStrings");

    static {
        org.apache.xml.security.Init.init();
    }

    /**
     * The requirement to check against; null: none.
     */
    protected SecurityRequirement requirement = null;
    /**
     * The Targets that may be signed or encrypted beyond the required ones; null: no check.
     */
    protected ArrayList optionalTargets = null;
    protected boolean logOperations = false;

    public void setReceiverRequirement(SecurityRequirement requirement) {
        this.requirement = requirement;
    }

    public void enableOperationsLog(boolean log) {
        logOperations = log;
    }

    /**
     * Each target's nodes must be in the processed set; with optional targets given, every other
     * element of the set must be one of theirs. Else a PolicyViolationException.
     */
    protected void checkTargets(SecurableSoapMessage ssm, ArrayList targets, Set processed, boolean isSignature)
    throws XWSSecurityException {
        String what = isSignature ? "signature: " : "encryption: ";
        Set left = new HashSet(processed);
        Iterator i = targets.iterator();
        while ( i.hasNext() ) {
            Target target = (Target) i.next();
            ArrayList nodes = getNodes(ssm, target);
            if ( nodes.isEmpty() ) {
                throw new PolicyViolationException("Target for " + what + target.getValue() + " does not meet the requirement");
            }
            Iterator n = nodes.iterator();
            while ( n.hasNext() ) {
                Node node = (Node) n.next();
                if ( !processed.contains(node) ) {
                    throw new PolicyViolationException(
                            "Target for " + what + XMLUtil.resolveXPath(node) + " does not meet the requirement");
                }
                left.remove(node);
            }
        }
        if ( optionalTargets != null ) {
            i = optionalTargets.iterator();
            while ( i.hasNext() ) {
                left.removeAll(getNodes(ssm, (Target) i.next()));
            }
            if ( !left.isEmpty() ) {
                throw new PolicyViolationException("More elements " +
                        (isSignature ? "signed " : "encrypted ") + "than required and allowed");
            }
        }
    }

    private static ArrayList getNodes(SecurableSoapMessage ssm, Target target) throws XWSSecurityException {
        ArrayList nodes = new ArrayList();
        Object parts = ssm.getMessageParts(target);
        if ( parts instanceof NodeList ) {
            for ( int i = 0; i < ((NodeList) parts).getLength(); i++ ) {
                nodes.add(((NodeList) parts).item(i));
            }
        } else if ( parts != null ) {
            nodes.add(parts);
        }
        return nodes;
    }
}
