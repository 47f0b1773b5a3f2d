/*
 * Delegates both evaluation forms straight to CacheDataManager with the current ticket, adding no
 * handling of its own.
 */
package engine.operation

import cache.CacheDataManager

import engine.response.EvaluationResponse

class OperationEvaluation extends Operation {
	@Override
	public String evaluate() {
		return CacheDataManager.evaluate(ticket)
	}
	@Override
	public EvaluationResponse evaluateBase() {
		return CacheDataManager.evaluateBase(ticket)
	}
}
