package net.obsavex.cloud.pof.model;

/**
 * Type of the DAO PofInvestorsXmlServiceImpl runs its investor/fund list query on; the rows come
 * back as maps, so the class itself carries nothing.
 */
public class PofInvestInfoOV {
}
