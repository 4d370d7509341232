placeholder engine model VW_Van_1978
