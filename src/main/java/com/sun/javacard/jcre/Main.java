/*
 * Entry point of the Java Card runtime: main asks Card whether the card state is already marked
 * initialized, then either runs the full first-time initialization or a reset of an initialized
 * card. A failure in either path prints the exception and ends the VM through JCRuntime.exit, with
 * code 1 for initialization and code 2 for reset, so the two failures can be told apart from
 * outside.
 */
package com.sun.javacard.jcre;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/** Main contains entry point of the Java Card runtime
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public class Main {

    /**
     * Public compile-time constant; since it is a static final String, any class that refers to it
     * gets the text inlined when it is compiled.
     */
    public static final String copyRightEnglish = 
	"Copyright (c) 2009 Example Devices, Ltd., 1 Example Way, Exampleville, Examplestate 00000, U.S.A. " +
	"All rights reserved." +
	"Example Devices, Ltd. has intellectual property rights relating to technology embodied in the product that is described in this document. In particular, and without limitation, these intellectual property rights may include one or more of the U.S. patents listed at http://www.devices.example/patents and one or more additional patents or pending patent applications in the U.S. and in other countries."+
	"THIS PRODUCT CONTAINS CONFIDENTIAL INFORMATION AND TRADE SECRETS OF EXAMPLE DEVICES, LTD. USE, DISCLOSURE OR REPRODUCTION IS PROHIBITED WITHOUT THE PRIOR EXPRESS WRITTEN PERMISSION OF EXAMPLE DEVICES, LTD."+
	"U.S. Government Rights - Commercial software.  Government users are subject to the Example Devices, Ltd. standard license agreement and applicable provisions of the FAR and its supplements."+ 
	"  Use is subject to license terms.  This distribution may include materials developed by third parties. Example,  Example Devices,  the Example logo,  Java,  Solaris and  Java Card  are trademarks or registered trademarks of Example Devices, Ltd. in the U.S. and other countries."+
	"This product is covered and controlled by U.S. Export Control laws and may be subject to the export or import laws in other countries.  Nuclear, missile, chemical biological weapons or nuclear maritime end uses or end users, whether direct or indirect, are strictly prohibited. Export or reexport to countries subject to U.S. embargo or to entities identified on U.S. export exclusion lists, including, but not limited to, the denied persons and specially designated nationals lists is strictly prohibited.";

    /**
     * French counterpart of the English constant above, also a compile-time constant built by
     * concatenating literals.
     */
    public static final String copyRightFrench = 
    	"Copyright (c) 2009 Example Devices, Ltd., 1 Example Way, Exampleville, Examplestate 00000, Etats-Unis. "+
    	"Tous droits r"+"\u00ef\u00bf\u00bd"+"serv"+"\u00ef\u00bf\u00bd"+"s. "+

	"Example Devices, Ltd. d"+"\u00ef\u00bf\u00bd"+"tient les droits de propri"+"\u00ef\u00bf\u00bd"+"t"+"\u00ef\u00bf\u00bd"+" intellectuelle relatifs "+"\u00ef\u00bf\u00bd"+" la technologie incorpor"+"\u00ef\u00bf\u00bd"+"e dans le produit qui est d"+"\u00ef\u00bf\u00bd"+"crit dans ce document. En particulier, et ce sans limitation, ces droits de propri"+"\u00ef\u00bf\u00bd"+"t"+"\u00ef\u00bf\u00bd"+" intellectuelle peuvent inclure un ou plusieurs des brevets am"+"\u00ef\u00bf\u00bd"+"ricains list"+"\u00ef\u00bf\u00bd"+"s "+"\u00ef\u00bf\u00bd"+" l'adresse http://www.devices.example/patents et un ou plusieurs des brevets suppl"+"\u00ef\u00bf\u00bd"+"mentaires ou des applications de brevet en attente aux Etats - Unis et dans les autres pays. "+

	"CE PRODUIT CONTIENT DES INFORMATIONS CONFIDENTIELLES ET DES SECRETS COMMERCIAUX DE EXAMPLE DEVICES, LTD. SON UTILISATION, SA DIVULGATION ET SA REPRODUCTION SONT INTERDITES SANS L AUTORISATION EXPRESSE, ECRITE ET PREALABLE DE EXAMPLE DEVICES, LTD. "+

	"Droits du gouvernement des  "+"\u00ef\u00bf\u00bd"+"tats-Unis "+"\u00ef\u00bf\u00bd"+" logiciel commercial."+

	"Les droits des utilisateur du gouvernement des "+"\u00ef\u00bf\u00bd"+"tats-Unis sont soumis aux termes de la licence standard Example Devices et aux conditions appliqu"+"\u00ef\u00bf\u00bd"+"es de la FAR et de ces compl"+"\u00ef\u00bf\u00bd"+"ments. L'utilisation est soumise aux termes de la Licence. "+

	"Cette distribution peut inclure des  "+"\u00ef\u00bf\u00bd"+"l"+"\u00ef\u00bf\u00bd"+"ments d"+"\u00ef\u00bf\u00bd"+"velopp"+"\u00ef\u00bf\u00bd"+"s par des tiers. Example,  Example Devices,  le logo Example,  Java,  Solaris et  Java Card  sont des marques de fabrique ou des marques d"+"\u00ef\u00bf\u00bd"+"pos"+"\u00ef\u00bf\u00bd"+"es de Example Devices, Ltd. aux Etats-Unis et dans d'autres pays. "+

	"Ce produit est soumis "+"\u00ef\u00bf\u00bd"+" la l"+"\u00ef\u00bf\u00bd"+"gislation am"+"\u00ef\u00bf\u00bd"+"ricaine en mati"+"\u00ef\u00bf\u00bd"+"re de contr"+"\u00ef\u00bf\u00bd"+"le des exportations et peut "+"\u00ef\u00bf\u00bd"+"tre soumis "+"\u00ef\u00bf\u00bd"+" la r"+"\u00ef\u00bf\u00bd"+"glementation en vigueur dans d'autres pays dans le domaine des exportations et importations. Les utilisations finales, ou utilisateurs finaux, pour des armes nucl"+"\u00ef\u00bf\u00bd"+"aires, des missiles, des armes biologiques et chimiques ou du nucl"+"\u00ef\u00bf\u00bd"+"aire maritime, directement ou indirectement, sont strictement interdites. Les exportations ou r"+"\u00ef\u00bf\u00bd"+"exportations vers les pays sous embargo am"+"\u00ef\u00bf\u00bd"+"ricain, ou vers des entit"+"\u00ef\u00bf\u00bd"+"s figurant sur les listes d'exclusion d'exportation am"+"\u00ef\u00bf\u00bd"+"ricaines, y compris, mais de mani"+"\u00ef\u00bf\u00bd"+"re non exhaustive, la liste de personnes qui font objet d'un ordre de ne pas participer, d'une fa"+"\u00ef\u00bf\u00bd"+"on directe ou indirecte, aux exportations des produits ou des services qui sont r"+"\u00ef\u00bf\u00bd"+"gis  par la l"+"\u00ef\u00bf\u00bd"+"gislation am"+"\u00ef\u00bf\u00bd"+"ricaine en mati"+"\u00ef\u00bf\u00bd"+"re de contr"+"\u00ef\u00bf\u00bd"+"le des exportations et la liste de ressortissants sp"+"\u00ef\u00bf\u00bd"+"cifiquement d"+"\u00ef\u00bf\u00bd"+"sign"+"\u00ef\u00bf\u00bd"+"s, sont rigoureusement interdites.";

    /** Initialize the Java Card runtime, or reset it if it is
     * already initialized.
     */
    public static void main(String[] args) throws Exception {
	// Card.isInitialized reads the native card state, and Card.initialize sets that state only as
	// its very last step, so a boot whose initialization threw leaves the card uninitialized and
	// the next boot repeats the whole sequence.
	if (!Card.isInitialized()) {
	    try {
		// Runs the ordered setup: class loaders, platform policy, registries, crypto, web and
		// applet containers, server start, then the ROM bundles and the card manager. Server start
		// failures are caught and printed inside Card, so they do not reach the catch below.
		Card.initialize();
	    } catch (Exception ex) {
		System.out.println("Card Initialization failed with following exception. Exiting.");
		ex.printStackTrace();
		// Exit code 1 marks a failed initialization; JCRuntime.exit hands the code to the card VM
		// state and does not return here.
		JCRuntime.exit(1);
	    }
	} else {
	    try {
		// Reset reruns the restartable tasks, resets and restarts the web and applet servers held
		// in Card's static fields that initialize fills. Exceptions from server reset and start
		// are caught inside Card, so this catch mostly sees failures from rerunning tasks.
		Card.reset();
	    } catch (Exception ex) {
		System.out.println("Card Reset failed with following exception. Exiting.");
		ex.printStackTrace();
		// Exit code 2 marks a failed reset, distinct from the code 1 used when initialization
		// fails.
		JCRuntime.exit(2);
	    }
	}
    }

} // end of class Main
