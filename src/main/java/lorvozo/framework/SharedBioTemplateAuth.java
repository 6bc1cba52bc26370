package lorvozo.framework;

import lorvozo.biometry.BioTemplate;

/**
 * An {@link Authenticator} backed by a biometric template: a candidate is
 * matched with {@link BioTemplate#initMatch} and {@link BioTemplate#match}.
 */
@TransactionType(TransactionTypeValue.NOT_SUPPORTED)
public interface SharedBioTemplateAuth extends Authenticator, BioTemplate {
}
