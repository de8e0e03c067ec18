/*
 * Stand-in du lecteur de carte Vitale et de sa bibliothèque native
 * (le lecteur est un périphérique qu'on ne peut pas avoir ici).
 *
 * Construite par stubs/setup en libLecteurVitale.so, chargée par JNA
 * (cf fr.pelvozo.vitale.JnaVitale) par jna.library.path.
 *
 * La carte insérée est un fichier XML que nomme la variable d'environnement
 * VITALE_CARTE : LV_LireCarte() en renvoie le contenu, suivi d'un zéro terminal.
 * Sans ce fichier, il n'y a pas de carte dans le lecteur.
 * Il n'y a qu'un lecteur : son nom est accepté tel quel.
 */
#include <stdio.h>
#include <stdlib.h>

#define LV_OK 1
#define LV_PAS_DE_CARTE -2
#define LV_REPONSE_TROP_LONGUE -3

int LV_LireCarte(const char *in_pszLecteur, unsigned char *out_pucReponse, long *inout_pnLgMaxReponse)
{
	(void)in_pszLecteur;
	long lgMax = *inout_pnLgMaxReponse;
	*inout_pnLgMaxReponse = 0;

	const char *carte = getenv("VITALE_CARTE");
	FILE *f = carte != NULL ? fopen(carte, "rb") : NULL;
	if (f == NULL)
		return LV_PAS_DE_CARTE;

	long lg = (long)fread(out_pucReponse, 1, lgMax, f);
	int plusLongue = !feof(f) || lg >= lgMax;
	fclose(f);
	if (plusLongue)
		return LV_REPONSE_TROP_LONGUE;

	out_pucReponse[lg] = 0;
	*inout_pnLgMaxReponse = lg + 1;
	return LV_OK;
}
