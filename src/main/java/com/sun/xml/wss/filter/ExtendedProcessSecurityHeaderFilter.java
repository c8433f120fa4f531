/*
 * Checks an incoming SOAP message's wsse:Security header against an ordered list of receiver
 * security requirements. In eager mode, process walks the header's child elements one at a time
 * with a shared cursor and dispatches each one by local name to a helper filter: certificate
 * token, username token, timestamp, signature verification, encrypted key, reference list or
 * decryption. Most of these steps consume the next requirement through a shared index.
 * AllowSignature and AllowEncryption requirements are optional: when their filter raises a policy
 * violation, the cursor steps back so the same element is tried against the next requirement.
 * postProcessingHook then checks for a timestamp and for leftover mandatory requirements. In lazy
 * mode the header is not walked; each requirement is matched in order against the message's
 * operations log, and every log entry must be consumed.
 */
package com.sun.xml.wss.filter;

import com.sun.xml.wss.EncryptedDataHeaderBlock;
import com.sun.xml.wss.ExtendedMessageFilter;
import com.sun.xml.wss.KeyInfoHeaderBlock;
import com.sun.xml.wss.MessageConstants;
import com.sun.xml.wss.PolicyViolationException;
import com.sun.xml.wss.ReferenceListHeaderBlock;
import com.sun.xml.wss.SecurableSoapMessage;
import com.sun.xml.wss.SecurityHeader;
import com.sun.xml.wss.Target;
import com.sun.xml.wss.WssSoapFaultException;
import com.sun.xml.wss.XMLUtil;
import com.sun.xml.wss.XWSSecurityException;
import com.sun.xml.wss.XWSSecurityRuntimeException;
import com.sun.xml.wss.configuration.AllowEncryption;
import com.sun.xml.wss.configuration.AllowSignature;
import com.sun.xml.wss.configuration.DecryptRequirement;
import com.sun.xml.wss.configuration.SecurityRequirement;
import com.sun.xml.wss.configuration.SecurityRequirements;
import com.sun.xml.wss.configuration.UsernamePasswordRequirement;
import com.sun.xml.wss.configuration.VerifyRequirement;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;

import javax.xml.soap.SOAPElement;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 *
 * This class represents the Extended Message filter for verifying the
 * security aspects of an incoming message against the receiver side
 * security requirements. In lazy mode it checks the operations log of the
 * SecurableSoapMessage instead of processing the security header.
 *
 *
 */
public class ExtendedProcessSecurityHeaderFilter extends FilterBase implements ExtendedMessageFilter {
    /**
     * currentIdx is the read position in the operations log in lazy mode. idxToReqLst is the index
     * of the next requirement to take in eager mode; getCurrentSecurityRequirement post-increments
     * it, so after a call it points one past currentSecurityRequirement.
     */
    int currentIdx,idxToReqLst;
    /**
     * Looked up again at the start of every eager pass by getSecurityHeader; getNextHeaderElement
     * walks its children.
     */
    SecurityHeader securityHeader;
    /**
     * Assigned only by setReceiverRequirements with a non-empty list, so eager code reads it only
     * when reqsSpecified is true.
     */
    SecurityRequirements receiverRequirements = null;
    SecurityRequirement currentSecurityRequirement = null;
    private boolean lazy = false;
    private boolean enableLogging = false;
    /**
     * False right after an optional decryption failed, so the same encryption element is offered
     * again without repeating its import step.
     */
    private boolean processHeader = true;
    private boolean reqsSpecified = false;
    private boolean isTimestampFound = false;
    /**
     * Cursor over the security header's child elements, shared by the process* helpers and moved
     * by getNextHeaderElement and getPreviousHeaderElement.
     */
    private SOAPElement currentHeaderElement = null;

    private SignFilter signFilter;
    /**
     * These filters are built on first use and then reused for later messages; those that take a
     * requirement are re-pointed through setReceiverRequirement instead of being rebuilt.
     */
    private VerifyFilter verifyFilter;
    private ImportTimestampFilter importTimestampFilter;
    private ImportEncryptedKeyFilter importEncKeyFilter;
    private ImportReferenceListFilter importRefListFilter;
    private DecryptReferenceListFilter decryptRefListFilter;
    private ImportCertificateTokenFilter importCertTokenFilter;
    private ImportUsernameTokenFilter importUsernameTokenFilter;

    /**
     * Lazy mode compares these against requirement.getClass().getName() with exact string
     * equality, so a requirement whose runtime class has any other name matches no branch and is
     * passed over.
     */
    private static final String alwSigClsName = "com.sun.xml.wss.configuration.AllowSignature";
    private static final String alwEncClsName = "com.sun.xml.wss.configuration.AllowEncryption";

    private static final String sigReqClsName = "com.sun.xml.wss.configuration.VerifyRequirement";
    private static final String encReqClsName = "com.sun.xml.wss.configuration.DecryptRequirement";

    private static final String upwReqClsName = "com.sun.xml.wss.configuration.UsernamePasswordRequirement";

    /**
     * Constructor.
     *
     */
    public ExtendedProcessSecurityHeaderFilter() {
    }

    /**
     * Runs only after a full eager header walk. With no requirements given there is nothing left
     * to check.
     */
    private void postProcessingHook() throws XWSSecurityException {

        if ( reqsSpecified ) { // check if everything was satisfied

            if( receiverRequirements.isTimestampRequired() && !isTimestampFound ) {
                log.log(Level.SEVERE,"WSS0205.policy.violation.exception");
                throw new PolicyViolationException(
                        "wsu:Timestamp element not found in message");
            }

            // Any requirements left unconsumed must all be optional. Example: size 3, idxToReqLst
            // 1, list [Verify, AllowSignature, AllowEncryption]: index 1 and then index 2 are
            // optional, the index reaches 3 and the method returns. If index 1 were a
            // DecryptRequirement, the loop breaks and the violation below is thrown.
            int size = receiverRequirements.size();
            if ( idxToReqLst != size  ) { // not all requirements were consumed; only optional ones may remain
                while( getCurrentSecurityRequirement() != null ) {
                    boolean isAS = currentSecurityRequirement instanceof AllowSignature;
                    boolean isAE = currentSecurityRequirement instanceof AllowEncryption;
                    if ( !isAS && !isAE ) {
                        break;
                    }
                    if( idxToReqLst == size ) {
                        return;
                    }
                }
                log.log(Level.SEVERE,"WSS0206.policy.violation.exception");
                throw new PolicyViolationException(
                        "Not all Security Requirements are met");

            }
        }
    }

    
    /**
     * Resets only the per-message cursor state; the sub-filters and requirements are kept. Without
     * this, a second message would resume at the previous message's requirement index and header
     * position.
     */
    private void resetState() {
        
        idxToReqLst = 0;
        currentHeaderElement = null;
        processHeader = true;
        isTimestampFound = false;
        
    }

    /**
     * Used for any security header child that processingHook does not recognise. The exception
     * carries the WSSE_INVALID_SECURITY fault code and the element's tag name.
     */
    private void throwWssSoapFault()
    throws WssSoapFaultException {
        log.log(Level.SEVERE, "WSS0204.illegal.header.block",
                currentHeaderElement.getLocalName());
        XWSSecurityException xwsse =
                new XWSSecurityException(
                "Unrecognized header block: " + currentHeaderElement.getTagName());
        throw SecurableSoapMessage.newSOAPFaultException(
                MessageConstants.WSSE_INVALID_SECURITY,
                xwsse.getMessage(),
                xwsse);
    }

    
    /**
     * The flag is handed to the decrypt, verify and username filters right before each of their
     * process calls, so it applies from the next message on.
     */
    public void enableOperationsLog( boolean log ) {
        enableLogging = log;
    }

    public void setLazy( boolean state ) {
        this.lazy = state;
    }

    /**
     *
     *
     * @param secureMessage the message to be processed
     * @exception XWSSecurityException if @param secureMessage could not be verified
     * for the security aspects.
     */
    public synchronized void process(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        // Lazy mode does not read the header at all and relies only on the operations log already
        // recorded in the message.
        if ( lazy ) {
            processingHook_lazy(secureMessage);
        } else {
          
            // False only when the message has no security header and no requirements were given;
            // such a message is accepted without checks.
            if ( !preProcessingHook(secureMessage) ) {
                return;
            }
          
            processingHook(secureMessage);
        
            postProcessingHook();
        }
    }

  
    /**
     * Importing a certificate token consumes no requirement, so tokens may appear anywhere in the
     * header.
     */
    private void processBinarySecurityToken(SecurableSoapMessage secureMessage) throws XWSSecurityException {
                

        if ( importCertTokenFilter == null) {
            importCertTokenFilter = new ImportCertificateTokenFilter();
        }
        importCertTokenFilter.process(secureMessage);                    
            
    }
    
   /**
    * Handles an xenc:EncryptedData element found directly in the security header. If its Id
    * belongs to an attachment that was already processed, the element is only marked as current on
    * the security header, and no requirement is consumed.
    */
   private void processEncryptionHeader(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        String id = currentHeaderElement.getAttribute("Id"); 
        if ( secureMessage.isAttachmentProcessed(id) ) {
            securityHeader.setCurrentHeaderElement(currentHeaderElement);
            return;
        }

        boolean applyOptionals = false;
        // The empty-bodied loop that follows skips every AllowSignature entry, leaving the first
        // other requirement current; running past the end of the list raises a policy violation
        // from getCurrentSecurityRequirement.
        if ( reqsSpecified ) { // check if it is required and is a legal one
            while( getCurrentSecurityRequirement() instanceof AllowSignature );
            // Only an AllowEncryption requirement allows a failed decryption to be tolerated
            // below.
            applyOptionals = currentSecurityRequirement instanceof AllowEncryption;
            if ( !applyOptionals && !(currentSecurityRequirement instanceof DecryptRequirement) ) {
                throw new PolicyViolationException(
                        "Unexpected xenc:EncryptedData element in the header");
            }
        }

        if ( processHeader ) {
            if ( "EncryptedData".equals(currentHeaderElement.getLocalName()) ) { // create RefList
                gatherFwdDataReferences(secureMessage,null);
            }
        
        } 

        // With requirements given, the decrypt filter is checked against the current requirement
        // plus the list-wide optional targets.
        if ( reqsSpecified ) {
            if ( decryptRefListFilter == null ) {
                decryptRefListFilter =
                        new DecryptReferenceListFilter(currentSecurityRequirement, receiverRequirements.getOptionalTargets());
            } else {
                decryptRefListFilter.setReceiverRequirement(currentSecurityRequirement);
            }
        } else if ( decryptRefListFilter == null ) {
            decryptRefListFilter = new DecryptReferenceListFilter();
        }

        // On an optional failure the cursor moves back one element, so processingHook's next
        // getNextHeaderElement returns this same element. It is then matched against the next
        // requirement, and because processHeader is false it is not imported again. If this is the
        // first child, the previous element is null, and getNextHeaderElement restarts at the
        // first child, which is the same element.
        try {
            decryptRefListFilter.enableOperationsLog(enableLogging);
            decryptRefListFilter.process(secureMessage);        
            processHeader = true;
        } catch ( PolicyViolationException pve ) {
            if ( applyOptionals ) {
                processHeader = false;
                getPreviousHeaderElement();
            } else {
                throw pve;
            }
        }

   }

   private void processSignatureHeader(SecurableSoapMessage secureMessage) throws XWSSecurityException {
        boolean applyOptionals = false;
        // The empty-bodied loop that follows skips AllowEncryption entries; only AllowSignature or
        // VerifyRequirement may take a ds:Signature.
        if ( reqsSpecified ) { // check if it is required and is a legal one
            while( getCurrentSecurityRequirement() instanceof AllowEncryption );
            applyOptionals = currentSecurityRequirement instanceof AllowSignature;
            if ( !applyOptionals && !(currentSecurityRequirement instanceof VerifyRequirement) ) {
                throw new PolicyViolationException(
                        "Unexpected ds:Signature element in the header");
            }

            if ( verifyFilter == null ) {
                verifyFilter =
                        new VerifyFilter(currentSecurityRequirement, receiverRequirements.getOptionalTargets());
            } else {
                verifyFilter.setReceiverRequirement(currentSecurityRequirement);
            }
        } else if ( verifyFilter == null ) {
            verifyFilter = new VerifyFilter();
        }
        // When an optional AllowSignature requirement is not met, the cursor steps back so the
        // same Signature is tried against the next requirement, and the security header is told
        // the previous element is current.
        try {
            verifyFilter.enableOperationsLog(enableLogging);
            verifyFilter.process(secureMessage);
        } catch ( PolicyViolationException pve ) {
            if ( applyOptionals ) {
                securityHeader.setCurrentHeaderElement(getPreviousHeaderElement());
            } else {
                throw pve;
            }
        }

   }



   /**
    * No requirement is consumed here; the flag is what postProcessingHook checks when the
    * requirements demand a timestamp.
    */
   private void processTimestamp(SecurableSoapMessage secureMessage) throws XWSSecurityException {
       if(importTimestampFilter == null) {
           importTimestampFilter = new ImportTimestampFilter();
       }                   
       importTimestampFilter.process(secureMessage);
       isTimestampFound = true;
   }


   private void processUsernameToken(SecurableSoapMessage secureMessage) throws XWSSecurityException {
       // Unlike signatures and encryption, a username token must match the very next requirement;
       // no optional entries are skipped first.
       if ( reqsSpecified ) { // check if it is required and is a legal one

           if ( getCurrentSecurityRequirement() instanceof UsernamePasswordRequirement ) {

           } else {
               log.log(Level.SEVERE,"WSS0203.policy.violation.exception", "wsse:UsernameToken");
               throw new PolicyViolationException(
                       "Unexpected wsse:UsernameToken element");
           }
           if ( importUsernameTokenFilter == null ) {
               importUsernameTokenFilter =
                       new ImportUsernameTokenFilter(currentSecurityRequirement);
           } else {
               importUsernameTokenFilter.setReceiverRequirement(currentSecurityRequirement);
           }
       } else if ( importUsernameTokenFilter == null ) {
           importUsernameTokenFilter = new ImportUsernameTokenFilter();
       }
       importUsernameTokenFilter.enableOperationsLog(enableLogging);
       importUsernameTokenFilter.process(secureMessage);
   }

   private void processingHook(SecurableSoapMessage secureMessage) throws XWSSecurityException {

       // The loop ends when no further element sibling exists. Every recognised element is handled
       // in document order, and any other element ends processing with a SOAP fault.
       while( getNextHeaderElement() != null ) {
           String elementName = currentHeaderElement.getLocalName();
           
           if ( "BinarySecurityToken".equals(elementName)) { // a cert element is present
                processBinarySecurityToken(secureMessage);           
           } else if ( "UsernameToken".equals(elementName) ) { // process this
               processUsernameToken(secureMessage);
           } else if ( "Timestamp".equals(elementName) ) { // process this
               processTimestamp(secureMessage);
           } else if ( "Signature".equals(elementName) ) {
               processSignatureHeader(secureMessage);
           } else if ( "EncryptedKey".equals(elementName) ) {
               // True marks an EncryptedKey and false a ReferenceList; both go through the
               // two-argument processEncryptionHeader.
               processEncryptionHeader(secureMessage,true);
           } else if ( "ReferenceList".equals(elementName) ) {
               processEncryptionHeader(secureMessage,false);
           } else if ( "EncryptedData".equals(elementName) ) {
               processEncryptionHeader(secureMessage);
           } else {
               throwWssSoapFault();
           }
       }
   }

   /**
    * Each requirement is checked in list order against the log entry at currentIdx. Strict
    * requirements must consume one matching entry or throw. Optional ones consume an entry only if
    * it matches; otherwise they step the index back. Example: log [signature, encryption] with
    * requirements [AllowEncryption, VerifyRequirement]: AllowEncryption sees entry 0 of type 0 and
    * steps back; the Verify requirement consumes entry 0; the index ends at 1, not 2, so the check
    * below throws.
    */
   public void processingHook_lazy(SecurableSoapMessage secureMessage) throws XWSSecurityException {
       currentIdx = 0;
       if ( receiverRequirements != null ) {
           // match each requirement, in order, against the operations log
           Iterator i = receiverRequirements.iterator();
           while ( i.hasNext() ) {
               SecurityRequirement requirement = (SecurityRequirement) i.next();
               String className = requirement.getClass().getName();
               if ( className.equals(upwReqClsName) ) {
                   verifyUsernameTokenReferences(requirement, secureMessage);
               } else if ( className.equals(sigReqClsName) ) {
                   verifySignatureReferences(requirement, secureMessage, true);
               } else if ( className.equals(encReqClsName) ) {
                   verifyEncryptionReferences(requirement, secureMessage, true);
               } else if ( className.equals(alwSigClsName) ) {
                   verifySignatureReferences(requirement, secureMessage, false);
               } else if ( className.equals(alwEncClsName) ) {
                   verifyEncryptionReferences(requirement, secureMessage, false);
               }
           }

           // Every log entry must have been claimed by some requirement; extra security operations
           // in the message are a violation.
           if ( currentIdx != secureMessage.getOperationsLog().size() ) {
               throw new PolicyViolationException(
                       "Message does not strictly conform to the policy");
           }
       }
   }


   /**
    * Stores the header in securityHeader for the walk. A missing header is an error only when
    * requirements were given; otherwise it is logged as a warning and processing stops.
    */
   private boolean getSecurityHeader(SecurableSoapMessage secureMessage) throws XWSSecurityException {
      
       securityHeader = secureMessage.findSecurityHeader();
       if ( null == securityHeader ) {
           if ( reqsSpecified ) {
              log.log(Level.SEVERE, "WSS0202.missing.security.header");
              throw new XWSSecurityException(
                "Message does not contain wsse:Security Header");
           } else {
              // no security header and no requirements specified
              log.log(Level.WARNING, "WSS0202.missing.security.header");
              return false;
           }
        }
        return true;
    }


    /**
     * this method does 
     *		a. find the SecurityHeader
     *		b. and set the current header element to null;
     * this may throw an XWSSecurityException if the header is missing
     * while requirements are specified
     */

    private boolean preProcessingHook(SecurableSoapMessage secureMessage)throws XWSSecurityException{

        // A false result tells process to return without walking or checking anything.
        if ( !getSecurityHeader(secureMessage) ) {
            return false;
        }
        resetState(); //set up currentHeaderElement = null, processHeader = true;
        return true;
    }

    /**
     * Handles EncryptedKey (flag true) and ReferenceList (flag false) elements. A requirement is
     * chosen as in the one-argument form, the element is imported unless an earlier optional
     * failure already imported it, and then decryption is run.
     */
    private void processEncryptionHeader(SecurableSoapMessage secureMessage, boolean isEncryptedKeyHeader) throws XWSSecurityException {
        
        boolean applyOptionals = false;
        // The empty-bodied loop that follows skips AllowSignature entries so that an encryption
        // element meets the next encryption-type requirement.
        if ( reqsSpecified ) { // check if it is required and is a legal one

            while( getCurrentSecurityRequirement() instanceof AllowSignature );
            applyOptionals = currentSecurityRequirement instanceof AllowEncryption;
            if ( !applyOptionals && !(currentSecurityRequirement instanceof DecryptRequirement) ) {
                throw new PolicyViolationException(
                        "Unexpected "
                        + (isEncryptedKeyHeader ? "xenc:EncryptedKey " : "xenc:ReferenceList ")
                        + "element in the header");
            }
        } 

        ReferenceListHeaderBlock rlhb = null;
        // processHeader is false when this element was already imported on an earlier, optional,
        // failed attempt.
        if ( processHeader ) {
            if ( isEncryptedKeyHeader ) {
                if ( importEncKeyFilter == null ) {
                    importEncKeyFilter = new ImportEncryptedKeyFilter();
                }
                importEncKeyFilter.process(secureMessage);
            } else {
                if ( importRefListFilter == null ) {
                    importRefListFilter = new ImportReferenceListFilter();
                }
                importRefListFilter.process(secureMessage);
                // Reads whatever block is stored under the "ReferenceList" filter parameter after
                // the import, so that gatherFwdDataReferences can extend it.
                rlhb =
                   (ReferenceListHeaderBlock)secureMessage.getFilterParameter("ReferenceList");
                // Looks one element ahead, which is null when the ReferenceList is the last
                // element; the cursor is then put back to the ReferenceList, kept in _mark.
                SOAPElement _mark = currentHeaderElement;
                getNextHeaderElement();
                if ( currentHeaderElement != null && "EncryptedData".equals(currentHeaderElement.getLocalName()) ) {
                    gatherFwdDataReferences(secureMessage,rlhb);
                }
                currentHeaderElement = _mark;
            }
        
        } 

        if ( reqsSpecified ) {
            if ( decryptRefListFilter == null ) {
                decryptRefListFilter =
                        new DecryptReferenceListFilter(currentSecurityRequirement, receiverRequirements.getOptionalTargets());
            } else {
                decryptRefListFilter.setReceiverRequirement(currentSecurityRequirement);
            }
        } else if ( decryptRefListFilter == null ) {
            decryptRefListFilter = new DecryptReferenceListFilter();
        }

        try {
            decryptRefListFilter.enableOperationsLog(enableLogging);
            decryptRefListFilter.process(secureMessage);        
            processHeader = true;
        } catch ( PolicyViolationException pve ) {
            // The first optional failure moves the cursor back, marks the previous element on the
            // security header and turns off the import. A further failure while the import is
            // already off only moves back. Either way the same element is then offered to the next
            // requirement.
            if ( applyOptionals ) {
                if ( processHeader ) {
                    securityHeader.setCurrentHeaderElement(getPreviousHeaderElement());
                    processHeader = false;
                } else {
                    getPreviousHeaderElement();
                }
            } else {
                throw pve;
            }
        }

        
    }

    /**
     * The index is post-incremented before the get, so it advances even when the get fails. Any
     * exception from the lookup is reported as the message carrying more security elements than
     * there are requirements.
     */
    private SecurityRequirement getCurrentSecurityRequirement() throws PolicyViolationException {
            try {
                currentSecurityRequirement = (SecurityRequirement)receiverRequirements.get(idxToReqLst++);
            } catch (Exception e) {
                log.log(Level.SEVERE, "WSS0208.policy.violation.exception");
                throw new PolicyViolationException(
                    "Additional Security found than required in the message");
            }
            return currentSecurityRequirement;
    }

    /**
     * Always throws; requirements for this filter are set as a whole list through
     * setReceiverRequirements.
     */
    public void setReceiverRequirement(SecurityRequirement requirement) throws UnsupportedOperationException {
        log.log(Level.SEVERE, "WSS0207.unsupported.operation.exception");
        throw new UnsupportedOperationException("Operation not supported");
    }

    /**
     * Constructor.
     * 
     * @param requirements the Receiver's Security Requirements
     */
    public ExtendedProcessSecurityHeaderFilter(SecurityRequirements requirements) {
        // Requirements passed here turn on the requirement checks in eager mode and the log
        // matching in lazy mode.
        setReceiverRequirements(requirements);
    }

    public void setReceiverRequirements(SecurityRequirements receiverRequirements) {
        // A null or empty list changes nothing, so requirements and reqsSpecified from an earlier
        // call stay in effect.
        if ( receiverRequirements != null && !receiverRequirements.isEmpty() ) {
            reqsSpecified = true;
            this.receiverRequirements = receiverRequirements;
        } 
    }

    /**
     * A null cursor means start at the header's first child element. Otherwise text and other
     * non-element siblings are skipped. A null result ends processingHook's loop.
     */
    private SOAPElement getNextHeaderElement() {
        if ( currentHeaderElement == null ) {
            currentHeaderElement = securityHeader.getFirstChildElement();
        } else {
            Node nextChild = currentHeaderElement.getNextSibling();
            while( !(nextChild instanceof SOAPElement) && null != nextChild ) {
                nextChild = nextChild.getNextSibling();
            }
            currentHeaderElement = (SOAPElement) nextChild;
        }
        return currentHeaderElement;
    }

    /**
     * Mirror of getNextHeaderElement; it requires a non-null cursor. At the first child it returns
     * null, which makes the next getNextHeaderElement return the first child again.
     */
    private SOAPElement getPreviousHeaderElement() throws XWSSecurityException {
        Node prevSibling = currentHeaderElement.getPreviousSibling();
        while (prevSibling != null && !(prevSibling instanceof SOAPElement)) {
            prevSibling = prevSibling.getPreviousSibling();
        }
        currentHeaderElement = (SOAPElement) prevSibling;
        return currentHeaderElement;
    }

    /**
     * Builds, or extends when rlhb is given, a reference list that starts with the cipher
     * reference URI of the current EncryptedData. It then adds the URIs of following siblings that
     * pass the EncryptedData check and share the first key name. The scan stops at the first
     * sibling that fails either test. The list is left under the "ReferenceList" filter parameter
     * for the decrypt filter.
     */
    private void gatherFwdDataReferences(SecurableSoapMessage secureMessage, ReferenceListHeaderBlock rlhb) throws XWSSecurityException {

        EncryptedDataHeaderBlock edhb = new EncryptedDataHeaderBlock();
        edhb.initializeEncryptedType(currentHeaderElement);
        if ( rlhb == null ) {
            rlhb = new ReferenceListHeaderBlock();
        }
        rlhb.addReference(edhb.getCipherReference(false,null).getAttribute("URI"));
        KeyInfoHeaderBlock keyInfo = edhb.getKeyInfo();
        // The first EncryptedData must carry ds:KeyInfo, because its key name is what later
        // siblings are compared against.
        if (keyInfo == null) {
            throw new XWSSecurityException("ds:KeyInfo expected in xenc:EncryptedData");
        }
        String _keyName = keyInfo.getKeyNameString(0);

        EncryptedDataHeaderBlock _edhb = null;
        // The scan moves the shared cursor, so the start position is saved here and restored after
        // the loop; callers see the cursor where it was.
        SOAPElement _mark = currentHeaderElement;
        while( getNextHeaderElement() != null ) {
            if ( "EncryptedData".equals(currentHeaderElement.getLocalName())) {
                _edhb = new EncryptedDataHeaderBlock();
                _edhb.initializeEncryptedType(currentHeaderElement);
                String kn = null;
                try {
                    // A sibling without KeyInfo or a key name leaves kn null, and the scan stops
                    // there instead of failing.
                    kn = _edhb.getKeyInfo().getKeyNameString(0);
                } catch ( Exception e) {
                }
                if ( kn != null && _keyName.equals(kn) ) {
                    rlhb.addReference(_edhb.getCipherReference(false,null).getAttribute("URI"));
                } else {
                    break;
                }
            } else {
                break;
            }
        }
        currentHeaderElement = _mark;
        secureMessage.setFilterParameter("ReferenceList",rlhb);
    }


    /**
     * Consumes the next log entry, which must be of type 2. A nonce or digest that the requirement
     * demands must be in the logged token; one that it does not demand is met either way.
     * Example: required nonce false while the logged token has nonce true is met.
     */
    private void verifyUsernameTokenReferences(SecurityRequirement sReq, SecurableSoapMessage ssm) throws XWSSecurityException {
        boolean reqForNonceMet = false;
        boolean reqForPwdDigestMet = false;
        SecurableSoapMessage.OperationsLogItem item = null;
        if ( !( ( ssm.getOperationsLog() ).size() == currentIdx )) {
            item = (SecurableSoapMessage.OperationsLogItem) ssm.getOperationsLog().get(currentIdx++);
        } else {
            throw new PolicyViolationException(
                    "Expected wsse:UsernameToken not found");
        }
        

        if ( item.getType() == 2 ) { // username token entry
        } else {
            throw new PolicyViolationException(
                    "Expected wsse:UsernameToken not found");
        }

        Set references = item.getReferences();
        UsernamePasswordRequirement upReq = (UsernamePasswordRequirement)sReq;
        // Takes the first element in the reference set's iteration order and casts it, so the
        // entry's references must hold a UsernamePasswordRequirement.
        UsernamePasswordRequirement lgReq = (UsernamePasswordRequirement)references.toArray()[0];

        reqForNonceMet = ( !upReq.getNonceRequired() || lgReq.getNonceRequired()) ;
        reqForPwdDigestMet =
                ( !upReq.getPasswordDigestRequired() || lgReq.getPasswordDigestRequired());

        if        ( !reqForNonceMet ) {
            log.log(Level.SEVERE, "WSS0213.policy.violation.exception");
            throw new PolicyViolationException(
                    "Receiver Requirement for nonce has not been met");
        } else if ( !reqForPwdDigestMet ) {
            log.log(Level.SEVERE, "WSS0212.policy.violation.exception");
            throw new PolicyViolationException(
                    "Receiver Requirement for Digested Password has not been met");
        }
        

    }
    
    
    /**
     * Strict checks come from DecryptRequirement and optional ones from AllowEncryption. An
     * optional requirement that does not match gives its log entry back by decrementing
     * currentIdx. Example: entry 3 of type 0 against AllowEncryption moves the index from 3 to 4
     * and back to 3.
     */
    private void verifyEncryptionReferences(SecurityRequirement sReq, SecurableSoapMessage ssm, boolean strict) throws XWSSecurityException {
        SecurableSoapMessage.OperationsLogItem item = null;
        if ( !( ( ssm.getOperationsLog() ).size() == currentIdx )) {
            item = (SecurableSoapMessage.OperationsLogItem) ssm.getOperationsLog().get(currentIdx++);
        } else {
            if ( strict )
                throw new PolicyViolationException(
                        "Expected xenc:Encryption element not found");
            else
                return;
        }

        if ( item.getType() == 1 ) { // encryption entry
        } else {
            if ( strict )
                throw new PolicyViolationException(
                        "Expected xenc:Encryption element not found");
            else {
                --currentIdx;
                return;
            }
        }

        ArrayList neededList = ( strict )
                ? ((DecryptRequirement) sReq).getTargets()
                : ((AllowEncryption) sReq).getTargets();
                
        try {
            // A copy is passed because verify removes each matched node, and the leftovers are
            // then compared with the optional targets.
            validateReferences(ssm,neededList,modifiableSet(item.getReferences()), false);
        } catch ( PolicyViolationException pve ) {
            if ( strict ) {
                throw pve;
            } else {
                --currentIdx;
            }
        }
    }
  
    /**
     * Same scheme as verifyEncryptionReferences, using log type 0 and targets from
     * VerifyRequirement or AllowSignature.
     */
    private void verifySignatureReferences(SecurityRequirement sReq, SecurableSoapMessage ssm, boolean strict) throws XWSSecurityException {

        SecurableSoapMessage.OperationsLogItem item = null;
        if ( !( ( ssm.getOperationsLog() ).size() == currentIdx )) {
            item = (SecurableSoapMessage.OperationsLogItem) ssm.getOperationsLog().get(currentIdx++);
        } else {
            if ( strict )
                throw new PolicyViolationException(
                        "Expected ds:Signature element not found");
            else
                return;
        }

        if ( item.getType() == 0 ) { // signature entry
        } else {
            if ( strict )
                throw new PolicyViolationException(
                        "Expected ds:Signature element not found");
            else {
                --currentIdx;
                return;
            }
        }

        ArrayList neededList = ( strict )
                ? ((VerifyRequirement) sReq).getTargets()
                : ((AllowSignature) sReq).getTargets();
                
        try {
            validateReferences(ssm,neededList,modifiableSet(item.getReferences()), true);
        } catch ( PolicyViolationException pve ) {
            if ( strict ) {
                throw pve;
            } else {
                --currentIdx;
            }
        }
    }





    /**
     * Call NodeList.item(i) on each element of <code>nodeList</code> and collect
     * them into an ArrayList and return it.
     *
     * @param nodeList NodeList to be converted to an ArrayList
     * @return an ArrayList with all the Nodes referenced by nodeList
     */
    private ArrayList convertToArrayList(NodeList nodeList) {
        // A null NodeList yields an empty list rather than null.
        ArrayList result = new ArrayList();
        if (nodeList != null) {
            for (int i = 0; i < nodeList.getLength(); i++)
	    {
		result.add(nodeList.item(i));
	    }
	    return result;
        } else {
            return result;
        }
    }

    /**
     * Copies the set into a fresh HashSet so that removals during verification never touch the log
     * item's own set.
     */
    private Set modifiableSet(Set set) {
        HashSet mset = new HashSet(set.size());
        Iterator i = set.iterator();
        while ( i.hasNext() ) {
            mset.add(i.next());
        }
        return mset;
    }
    /**
     * A qname or xpath target is resolved with getMessageParts and a uri target with
     * getElementById; no match is a violation. Every resolved node must appear in the log set and
     * is removed from it. The method returns the number of nodes checked. A target of any other
     * type checks nothing and returns 0.
     */
    private int validateReference(SecurableSoapMessage ssm, Target target,Set log, boolean isSignature) throws XWSSecurityException {
        String type = target.getType();
        String value = target.getValue();
        int nodesChecked = 0;
        if (type.equals("qname")) {
            NodeList targetsToCheckFor =
                    (NodeList)ssm.getMessageParts(target);
            if ( targetsToCheckFor == null || targetsToCheckFor.getLength() == 0) {
                throw new PolicyViolationException("Target for " + (isSignature?"signature: ":"encryption: ") + value + " does not meet the requirement");
            }
            verify(ssm,convertToArrayList(targetsToCheckFor),log,isSignature);
            nodesChecked = targetsToCheckFor.getLength();
        } else if (type.equals("xpath")) {
            NodeList targetsToCheckFor =
                    (NodeList)ssm.getMessageParts(target);
            if ( targetsToCheckFor == null || targetsToCheckFor.getLength() == 0) {
                throw new PolicyViolationException("Target for " + (isSignature?"signature: ":"encryption: ") + value + " does not meet the requirement");
            }
            verify(ssm,convertToArrayList(targetsToCheckFor),log,isSignature);
            nodesChecked = targetsToCheckFor.getLength();
        } else if (type.equals("uri")) {
            Node refElem = ssm.getElementById(value);
            if ( refElem == null) {
                throw new PolicyViolationException("Target for " + (isSignature?"signature: ":"encryption: ") + value + " does not meet the requirement");
            }

            ArrayList targetsToCheckFor = new ArrayList();
            targetsToCheckFor.add(refElem);
            verify(ssm, targetsToCheckFor,log,isSignature);
            nodesChecked++;
        }
        return nodesChecked;
    }

    /**
     * Collects every node named by the optional targets and returns true only if every node left
     * in the log set is among them. Example: if the log still holds {X} or nothing and the
     * optional targets resolve to {X}, the result is true; if the log holds {X, Y}, it is false.
     */
    private boolean verifyOptionalTargets(
            SecurableSoapMessage ssm, ArrayList targets, Set log) throws XWSSecurityException {

        HashSet set = new HashSet();
        Iterator i = targets.iterator();
        while(i.hasNext()) {
            Target target = (Target) i.next();
            if( target.getType().equals("uri")) {
                set.add(ssm.getMessageParts(target));
            } else {
                NodeList nlist =
                     (NodeList)ssm.getMessageParts(target);
                for(int j = 0; j < nlist.getLength(); j++) {
                    set.add(nlist.item(j));
                }
            }

        }

        return set.containsAll(log);
    }

    private void validateReferences(SecurableSoapMessage ssm, ArrayList neededList, Set log,boolean isSignature) throws XWSSecurityException {
        Iterator i = neededList.iterator();
        while ( i.hasNext() ) {
           Target target = (Target)i.next();
           validateReference(ssm,target,log,isSignature);
        }

        // The optional-target comparison runs only when the requirements carry a non-null optional
        // target list; it catches nodes that were signed or encrypted beyond what was required.
        ArrayList optionals = receiverRequirements.getOptionalTargets();
        if ( optionals != null && !verifyOptionalTargets(
                    ssm, optionals,log )) {
            throw new PolicyViolationException("More elements " + 
              (isSignature?"signed ":"encrypted ") + "than required and allowed");
        }
    }

    /**
     * Each required node must still be in the log set and is then removed. If the same node is
     * required twice, the second check fails because the first removed it. The error text names
     * the node by its resolved XPath, and a failure to build that XPath is rethrown as a runtime
     * exception.
     */
    private void verify(SecurableSoapMessage ssm, ArrayList required, Set log,boolean isSignature) throws XWSSecurityException {

        Node refElem = null;
        for (Iterator it = required.iterator(); it.hasNext();) {
            refElem = (Node) it.next();
            if ( !log.contains(refElem) ) {
                String errorString = null;
                try {
                    errorString = 
                        "Target for " + (isSignature?"signature: ":"encryption: ")
                            + XMLUtil.resolveXPath(refElem)
                            + " does not meet the requirement";
                } catch ( Exception e ) {
                    throw new XWSSecurityRuntimeException(e);
                }
                throw new PolicyViolationException(errorString);
            } 
            log.remove(refElem);
        }
    }
}
