package es.seltedor.common.util.security;

/**
 * Firmante CMS con BouncyCastle. PkiSeltedor solo lo declara como campo (nunca lo construye): la
 * firma la hace {@link SignerByDss}.
 */
public class CMSSignerByBC {
}
