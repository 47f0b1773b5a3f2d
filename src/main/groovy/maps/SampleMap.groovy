package maps

/**
 * MAPA DE EJEMPLO
 * 
 * Esta clase debe contener todos los keys posibles para promociones de este mapa
 */
class SampleMap {
}
