package mobi.ixtevan.hcebasewrapper.models.dto.tokenize;

/**
 * Offline data authentication block of a provisioning response, stored with the token as it was
 * received. Nothing reads its content: the keys used for ODA at payment time come from
 * QVSDCData.getQvsdcWithODA().
 */
public class ODAData {
}
